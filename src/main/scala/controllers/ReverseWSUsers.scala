/*
 * Builds Calls for user, group and authentication-setting endpoints under ws/users. Each method
 * joins the re-read prefix, the separator from _defaultPrefix and a fixed path, adding escaped
 * segments for ids or login values. Edits use POST, settings PUT, removals DELETE and reads GET.
 */
import play.api.mvc.{ PathBindable, Call }
import play.core.routing.dynamicString

package controllers {

class ReverseWSUsers(_prefix: => String) {
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def getPages(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/users/getPages")
  }

  def deleteUser(id:String): Call = {
    Call("DELETE", _prefix + { _defaultPrefix } + "ws/users/deleteUser/" + dynamicString(implicitly[PathBindable[String]].unbind("id", id)))
  }

  /**
   * login and password become two path segments in that order, each escaped as one segment.
   * getUser builds the same shape under getUser.
   */
  def login(login:String, password:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/users/login/" + dynamicString(implicitly[PathBindable[String]].unbind("login", login)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("password", password)))
  }

  def checkAuthentificationActivated(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/users/checkAuthentificationActivated")
  }

  def editGroup(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/users/editGroup")
  }

  def getGroups(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/users/getGroups")
  }

  /**
   * setAuthentification and setKeepConnexion are PUTs with no arguments, paired with checks that
   * are GETs with no arguments.
   */
  def setAuthentification(): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/users/setAuthentification")
  }

  def deleteGroup(id:String): Call = {
    Call("DELETE", _prefix + { _defaultPrefix } + "ws/users/deleteGroup/" + dynamicString(implicitly[PathBindable[String]].unbind("id", id)))
  }

  def getUsers(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/users/getUsers")
  }

  def checkKeepConnexionActivated(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/users/checkKeepConnexionActivated")
  }

  def setKeepConnexion(): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/users/setKeepConnexion")
  }

  def getUser(login:String, password:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/users/getUser/" + dynamicString(implicitly[PathBindable[String]].unbind("login", login)) + "/" + dynamicString(implicitly[PathBindable[String]].unbind("password", password)))
  }

  /**
   * userID is escaped as given. An empty value leaves the URL ending in getUserByID/.
   */
  def getUserByID(userID:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/users/getUserByID/" + dynamicString(implicitly[PathBindable[String]].unbind("userID", userID)))
  }

  def getUserTypes(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/users/getUserTypes")
  }

  def editUser(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/users/editUser")
  }

}
}
