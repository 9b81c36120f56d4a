package controllers {

/**
 * routes.java names this class, but no WSLogs controller or route exists: it holds no route.
 */
class ReverseWSLogs(_prefix: => String) {
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }

}
}
