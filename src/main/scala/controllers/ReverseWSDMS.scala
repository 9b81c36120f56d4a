/*
 * Builds Calls for the document-management endpoints under ws/dms, each from the re-read prefix,
 * the separator from _defaultPrefix and a fixed path. Some paths are shared and told apart by
 * verb: ws/dms/comments is POST in saveComment and DELETE in deleteComment. The folder path is
 * POST with no segment in createDMSFolder, but GET with a folder segment in getDMSItems.
 */
import play.api.mvc.{ PathBindable, Call }
import play.core.routing.dynamicString

package controllers {

class ReverseWSDMS(_prefix: => String) {
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def createDMSFolder(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/dms/folder")
  }

  def getDMSTypes(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/dms/getDMSTypes")
  }

  def getDMSWorkflow(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/dms/workflows")
  }

  /**
   * The path is createOBTypeFromDMS, shorter than the method name.
   */
  def createOBTypeFromDMSTypes(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/dms/createOBTypeFromDMS")
  }

  /**
   * pFolder is escaped as a single segment, so a folder path containing "/" is written as %2F and
   * adds no extra segments.
   */
  def getDMSItems(pFolder:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/dms/folder/" + dynamicString(implicitly[PathBindable[String]].unbind("pFolder", pFolder)))
  }

  def checkConnexion(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/dms/checkConnexion")
  }

  def getComments(id:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/dms/comments/" + dynamicString(implicitly[PathBindable[String]].unbind("id", id)))
  }

  def getDMSConfig(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/dms/getDMSConfig")
  }

  def saveType(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/dms/saveType")
  }

  /**
   * No argument names the comment, so the URL alone does not identify which comment to remove.
   */
  def deleteComment(): Call = {
    Call("DELETE", _prefix + { _defaultPrefix } + "ws/dms/comments")
  }

  def sendManually(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/dms/sendManually")
  }

  def getDocuments(idBuyer:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/dms/getDocuments/" + dynamicString(implicitly[PathBindable[String]].unbind("idBuyer", idBuyer)))
  }

  def getDMSUsers(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/dms/getDMSUsers")
  }

  def saveDMSConfig(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/dms/saveDMSConfig")
  }

  def getDMSMetadatas(id:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/dms/getDMSMetadatas/" + dynamicString(implicitly[PathBindable[String]].unbind("id", id)))
  }

  def saveComment(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/dms/comments")
  }

}
}
