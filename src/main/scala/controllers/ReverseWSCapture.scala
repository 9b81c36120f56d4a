/*
 * Builds Calls for application-level and capture endpoints. Although the class is one, the paths
 * fall under two roots, ws/general and ws/capture, so follow the literal path rather than the
 * class when tracing a route. Each method joins the re-read prefix, the separator from
 * _defaultPrefix and a fixed path. Only the two progression methods take an argument.
 */
import play.api.mvc.{ PathBindable, Call }
import play.core.routing.dynamicString

package controllers {

class ReverseWSCapture(_prefix: => String) {
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  /**
   * This is the same path as getAppInformation, but with PUT where that method uses GET. The
   * router tells the two apart by verb alone, so changing this path means changing both.
   */
  def editAppInformation(): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/general/appInformation")
  }

  def getForbiddenCharProcess(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/general/getForbiddenCharProcess")
  }

  def getStandardOutput(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/general/getStandardOutput")
  }

  def getAppInformation(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/general/appInformation")
  }

  def unRegisterClient(): Call = {
    Call("DELETE", _prefix + { _defaultPrefix } + "ws/general/unRegisterClient")
  }

  /**
   * pIndicator is escaped into one segment. forceResetProgression takes the same key but builds a
   * PUT under a different path.
   */
  def getProgressionState(pIndicator:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/capture/getProgressionState/" + dynamicString(implicitly[PathBindable[String]].unbind("pIndicator", pIndicator)))
  }

  def forceResetProgression(pIndicator:String): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/capture/forceResetProgression/" + dynamicString(implicitly[PathBindable[String]].unbind("pIndicator", pIndicator)))
  }

  /**
   * The path segment is exportDBStatus, with DB in capitals, not the spelling in the method name.
   */
  def getExportDbStatus(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/capture/exportDBStatus")
  }

  def setStandardOutput(): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/general/setStandardOutput")
  }

  def getApplicationMode(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/general/getApplicationMode")
  }

  /**
   * The path segment is getLicencesInfos, with one more s than the method name.
   */
  def getLicenceInfos(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/general/getLicencesInfos")
  }

  def getMachineID(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/general/getMachineID")
  }

  def getObjectID(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/capture/getObjectID")
  }

  def exportDb(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/capture/exportDB")
  }

  def setForbiddenCharProcess(): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/general/setForbiddenCharProcess")
  }

  def removeSession(): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/capture/removeSession")
  }

  def getOutputMethod(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/general/getOutputMethod")
  }

  def editLicence(): Call = {
    Call("PUT", _prefix + { _defaultPrefix } + "ws/general/editLicence")
  }

  /**
   * The path is getServerInformation, which does not follow the method name.
   */
  def getInfoServer(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/capture/getServerInformation")
  }

  def canValidate(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/general/canValidate")
  }

  def getSessions(): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/capture/getSessions")
  }

}
}
