/*
 * Builds Calls for the analytical-breakdown endpoints. All three share the path
 * ws/analyticalBreakdown/{buyerId} and differ only by verb (GET, DELETE, POST), so the verb alone
 * tells the router which action runs. The buyer id is an OBObjectID written by its implicit
 * PathBindable.
 */
import play.api.mvc.{ PathBindable, Call }
import play.core.routing.dynamicString

import models.request.OBObjectID

package controllers {

class ReverseWSAnalyticalBreakdown(_prefix: => String) {
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def getAnalyticalBreakdown(buyerId:OBObjectID): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "ws/analyticalBreakdown/" + dynamicString(implicitly[PathBindable[OBObjectID]].unbind("buyerId", buyerId)))
  }

  def removeBuyerAnalyticalBreakdown(buyerId:OBObjectID): Call = {
    Call("DELETE", _prefix + { _defaultPrefix } + "ws/analyticalBreakdown/" + dynamicString(implicitly[PathBindable[OBObjectID]].unbind("buyerId", buyerId)))
  }

  def addAnalyticalBreakdownPartToBuyer(buyerId:OBObjectID): Call = {
    Call("POST", _prefix + { _defaultPrefix } + "ws/analyticalBreakdown/" + dynamicString(implicitly[PathBindable[OBObjectID]].unbind("buyerId", buyerId)))
  }

}
}
