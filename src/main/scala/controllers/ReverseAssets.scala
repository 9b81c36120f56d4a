import play.api.mvc.{ PathBindable, Call }

package controllers {

/**
 * Reverse route of the assets route of conf/routes, written by hand because the routes compiler's
 * copy of this package's reverse routes is replaced by the per-controller files beside this one.
 */
class ReverseAssets(_prefix: => String) {
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

  def at(file:String): Call = {
    Call("GET", _prefix + { _defaultPrefix } + "assets/" + implicitly[PathBindable[String]].unbind("file", file))
  }

}
}
