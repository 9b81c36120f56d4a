/*
 * Builds client-side JavaScript route functions for three groups of web-service actions:
 * templates, transcoding values and third-party templates. Each class takes a by-name prefix and
 * has one method per action. Each method returns a JavaScriptReverseRoute pairing a dotted action
 * name with the source text of a JavaScript function. That function returns the result of calling
 * _wA with an HTTP method and a URL. The URL is built from the prefix, the slash chosen by
 * _defaultPrefix, a fixed path and any path parameters. Each parameter goes through its type's
 * PathBindable javascriptUnbind function and then encodeURIComponent, both inlined in the
 * generated source.
 */
package controllers.ws.template.javascript

import play.api.routing.JavaScriptReverseRoute

/**
 * The prefix is by-name, so it is evaluated again on every read. Each route method reads it twice,
 * once directly and once through _defaultPrefix, and a prefix that changes between calls gives
 * different URLs in routes built later.
 */
class ReverseWSTemplate(_prefix: => String) {

  // Adds a separating slash unless the prefix already ends with one
  def _defaultPrefix: String = {
    // With prefix "/" this gives "", so a path becomes "/ws/..."; with "/app" it gives "/" and
    // yields "/app/ws/...". An empty prefix also gets "/", so the URL still starts with a slash.
    if (_prefix.endsWith("/")) "" else "/"
  }
  
  /**
   * Each route method is a def, so every call builds a new JavaScriptReverseRoute using the prefix
   * as read at that moment. Both values are escaped with encodeURIComponent after unbinding, so a
   * buyerID of "a/b" becomes "a%2Fb" and stays one path segment instead of adding a level.
   */
  def deleteIndexTemplate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.deleteIndexTemplate",
      """
        function(buyerID0,parentID1) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/index/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("buyerID", buyerID0)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("parentID", parentID1))})
        }
      """
    )
  
  /**
   * Takes no arguments, so the URL is fixed apart from the prefix. Any data the action needs is
   * not part of what this function produces.
   */
  def shareBuyerTemplate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.shareBuyerTemplate",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/shareBuyer"})
        }
      """
    )
  
  /**
   * The single template id is unbound with the String binder's JavaScript function and then
   * URI-encoded into the last path segment.
   */
  def checkIfBuyerTemplateIsShared: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.checkIfBuyerTemplateIsShared",
      """
        function(idTemplate0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/checkIfBuyerTemplateIsShared/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("idTemplate", idTemplate0))})
        }
      """
    )
  
  /**
   * The JavaScript parameters are suffixed 0, 1 and 2 in the same order as the path segments. A
   * call with ("x","y","z") yields ".../removeIndexFromTemplate/x/y/z", so swapped arguments
   * silently address other values.
   */
  def removeIndexFromTemplate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.removeIndexFromTemplate",
      """
        function(index0,updateType1,templateID2) {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/removeIndexFromTemplate/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("index", index0)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("updateType", updateType1)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("templateID", templateID2))})
        }
      """
    )
  
  /**
   * Segment order is idThirdPart, then pTemplateParentID, matching the argument order of the
   * generated function.
   */
  def getTemplateByThirdPart: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.getTemplateByThirdPart",
      """
        function(idThirdPart0,pTemplateParentID1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/getTemplateByThirdPart/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("idThirdPart", idThirdPart0)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("pTemplateParentID", pTemplateParentID1))})
        }
      """
    )
  
  /**
   * Shares the path ws/templates/index with editIndexTemplate; only the method field, POST here
   * and PUT there, tells the two apart.
   */
  def createIndexTemplate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.createIndexTemplate",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/index"})
        }
      """
    )
  
  /**
   * Parameterless GET, so every call of the generated function yields the same URL for a given
   * prefix.
   */
  def getGenericTemplates: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.getGenericTemplates",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/getGenericTemplates"})
        }
      """
    )
  
  /**
   * PUT with no path parameters; the URL names the action only.
   */
  def resetTemplate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.resetTemplate",
      """
        function() {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/resetTemplate"})
        }
      """
    )
  
  /**
   * The Scala method and the dotted name keep a capital E, while the URL path uses
   * editTemplateKeywords with a lowercase e.
   */
  def EditTemplateKeywords: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.EditTemplateKeywords",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/editTemplateKeywords"})
        }
      """
    )
  
  /**
   * Same URL as createIndexTemplate but with method PUT.
   */
  def editIndexTemplate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.editIndexTemplate",
      """
        function() {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/index"})
        }
      """
    )
  
  /**
   * PUT to a fixed path with no parameters.
   */
  def editTemplateField: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.editTemplateField",
      """
        function() {
          return _wA({method:"PUT", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/editTemplateField"})
        }
      """
    )
  
  /**
   * The second segment uses the Boolean binder's unbind function rather than the String one. The
   * text written for withIndexInfos is therefore whatever that binder's JavaScript produces before
   * encoding.
   */
  def getBuyerTemplates: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.getBuyerTemplates",
      """
        function(buyerID0,withIndexInfos1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/getBuyerTemplates/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("buyerID", buyerID0)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Boolean]].javascriptUnbind + """)("withIndexInfos", withIndexInfos1))})
        }
      """
    )
  
  /**
   * Four String segments follow the action name in argument order: updateType, templateID,
   * ownerID, parentID. Calling with three arguments leaves the fourth undefined when it reaches
   * the unbind function.
   */
  def addIndexToTemplate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.addIndexToTemplate",
      """
        function(updateType0,templateID1,ownerID2,parentID3) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/addIndexToTemplate/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("updateType", updateType0)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("templateID", templateID1)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("ownerID", ownerID2)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("parentID", parentID3))})
        }
      """
    )
  
  /**
   * Same two-parameter shape as deleteIndexTemplate, but uses GET under getBuyerTemplate.
   */
  def getBuyerTemplate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.getBuyerTemplate",
      """
        function(buyerID0,parentID1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/getBuyerTemplate/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("buyerID", buyerID0)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("parentID", parentID1))})
        }
      """
    )
  
  /**
   * Parameterless GET on a fixed path.
   */
  def getTypeIndexModels: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.getTypeIndexModels",
      """
        function() {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/getTypeIndexModels"})
        }
      """
    )
  
  /**
   * The buyer id comes first and the template id second, both through the String binder.
   */
  def getTemplateKeywords: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.getTemplateKeywords",
      """
        function(idBuyer0,idTemplate1) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/getTemplateKeywords/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("idBuyer", idBuyer0)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("idTemplate", idTemplate1))})
        }
      """
    )
  
  /**
   * Pairs with shareBuyerTemplate, which uses POST on shareBuyer; here the method is DELETE and
   * the path segment is unShareBuyer.
   */
  def unShareBuyerTemplate: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.unShareBuyerTemplate",
      """
        function() {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/unShareBuyer"})
        }
      """
    )
  
  /**
   * The document type is the only segment, encoded so characters such as spaces or slashes stay
   * within it.
   */
  def getGenericTemplateFromDocType: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTemplate.getGenericTemplateFromDocType",
      """
        function(pDocType0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/getGenericTemplateFromDocType/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("pDocType", pDocType0))})
        }
      """
    )
  
}
          

/**
 * Uses the same prefix handling as ReverseWSTemplate; all of its routes live under ws/transcod.
 */
class ReverseWSTranscod(_prefix: => String) {

  // Adds a separating slash unless the prefix already ends with one
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }
  
  /**
   * POST to the bare ws/transcod path with no segments.
   */
  def saveTranscodValue: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTranscod.saveTranscodValue",
      """
        function() {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/transcod"})
        }
      """
    )
  
  /**
   * Takes six segments in argument order, with page and limit passed through the Int binder. For
   * example, ("c","s","p","e",2,50) yields ".../getTranscodValues/c/s/p/e/2/50" after encoding.
   */
  def getTranscodValues: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTranscod.getTranscodValues",
      """
        function(context0,idSource1,parentIDTemplate2,idExtractor3,page4,limit5) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/transcod/getTranscodValues/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("context", context0)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("idSource", idSource1)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("parentIDTemplate", parentIDTemplate2)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("idExtractor", idExtractor3)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("page", page4)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("limit", limit5))})
        }
      """
    )
  
  /**
   * The looked-up value is the last segment and is URI-encoded like the rest, so "a b" is sent as
   * "a%20b" and the server sees a single segment.
   */
  def getOverrideTranscodValue: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTranscod.getOverrideTranscodValue",
      """
        function(context0,idSource1,parentIDTemplate2,idExtractor3,value4) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/transcod/getOverrideTranscodValue/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("context", context0)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("idSource", idSource1)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("parentIDTemplate", parentIDTemplate2)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("idExtractor", idExtractor3)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("value", value4))})
        }
      """
    )
  
  /**
   * Same six-segment shape and binders as getTranscodValues, with only the action word in the path
   * differing.
   */
  def getOverrideTranscodValues: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSTranscod.getOverrideTranscodValues",
      """
        function(context0,idSource1,parentIDTemplate2,idExtractor3,page4,limit5) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/transcod/getOverrideTranscodValues/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("context", context0)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("idSource", idSource1)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("parentIDTemplate", parentIDTemplate2)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("idExtractor", idExtractor3)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("page", page4)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[Int]].javascriptUnbind + """)("limit", limit5))})
        }
      """
    )
  
}
          

/**
 * Same prefix handling again. Its routes sit under ws/templates/thirdPart, and two of them bind a
 * template id of type models.request.OBObjectID.
 */
class ReverseWSThirdPartTemplate(_prefix: => String) {

  // Adds a separating slash unless the prefix already ends with one
  def _defaultPrefix: String = {
    if (_prefix.endsWith("/")) "" else "/"
  }
  
  /**
   * The templateID segment uses the PathBindable for models.request.OBObjectID, which must be
   * implicitly in scope here for this to compile. Its JavaScript unbind function decides how the
   * id is written before encoding.
   */
  def deleteIndex: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSThirdPartTemplate.deleteIndex",
      """
        function(templateID0,extractor1) {
          return _wA({method:"DELETE", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/thirdPart/index/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[models.request.OBObjectID]].javascriptUnbind + """)("templateID", templateID0)) + "/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("extractor", extractor1))})
        }
      """
    )
  
  /**
   * The single segment follows ws/templates/thirdPart/ directly, with the third-party type as the
   * last path element.
   */
  def getFromThirdPartType: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSThirdPartTemplate.getFromThirdPartType",
      """
        function(thirdPartType0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/thirdPart/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("thirdPartType", thirdPartType0))})
        }
      """
    )
  
  /**
   * Adds the fixed word folder before the buyer id, so the URL is
   * ws/templates/thirdPart/folder/{buyerID}.
   */
  def getFromFolder: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSThirdPartTemplate.getFromFolder",
      """
        function(buyerID0) {
          return _wA({method:"GET", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/thirdPart/folder/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[String]].javascriptUnbind + """)("buyerID", buyerID0))})
        }
      """
    )
  
  /**
   * Uses the same path shape as deleteIndex, but with POST and without the extractor segment, so
   * only the template id follows index/.
   */
  def editIndex: JavaScriptReverseRoute = JavaScriptReverseRoute(
      "controllers.ws.template.WSThirdPartTemplate.editIndex",
      """
        function(templateID0) {
          return _wA({method:"POST", url:"""" + _prefix + { _defaultPrefix } + """" + "ws/templates/thirdPart/index/" + encodeURIComponent((""" + implicitly[play.api.mvc.PathBindable[models.request.OBObjectID]].javascriptUnbind + """)("templateID", templateID0))})
        }
      """
    )
  
}
