/*
 * Holds static reverse routers, one per web controller, which let server code build the URL and
 * HTTP method of a controller action instead of writing paths by hand. Each router is built once,
 * when the class is first loaded, from the prefix returned by RoutesPrefix.byNamePrefix(). A
 * nested class offers a second set of routers for the same controllers, meant for JavaScript
 * clients. A controller added to the application needs an entry in both lists to be reachable by
 * reverse lookup from either side.
 */
package controllers;

import router.RoutesPrefix;

public class routes {
  
  /**
   * Every entry is given the same prefix, so all reversed URLs share one base path.
   */
  public static final controllers.ReverseAssets Assets = new controllers.ReverseAssets(RoutesPrefix.byNamePrefix());
  public static final controllers.ReverseWSInvoices WSInvoices = new controllers.ReverseWSInvoices(RoutesPrefix.byNamePrefix());
  public static final controllers.ReverseWSAccounts WSAccounts = new controllers.ReverseWSAccounts(RoutesPrefix.byNamePrefix());
  public static final controllers.ReverseWSAnalyticalBreakdown WSAnalyticalBreakdown = new controllers.ReverseWSAnalyticalBreakdown(RoutesPrefix.byNamePrefix());
  public static final controllers.ReverseWSCapture WSCapture = new controllers.ReverseWSCapture(RoutesPrefix.byNamePrefix());
  public static final controllers.ReverseWSDMS WSDMS = new controllers.ReverseWSDMS(RoutesPrefix.byNamePrefix());
  public static final controllers.ReverseWSOBTypes WSOBTypes = new controllers.ReverseWSOBTypes(RoutesPrefix.byNamePrefix());
  public static final controllers.ReverseWSThirdParts WSThirdParts = new controllers.ReverseWSThirdParts(RoutesPrefix.byNamePrefix());
  public static final controllers.ReverseWSLogs WSLogs = new controllers.ReverseWSLogs(RoutesPrefix.byNamePrefix());
  public static final controllers.ReverseWSConnectors WSConnectors = new controllers.ReverseWSConnectors(RoutesPrefix.byNamePrefix());
  /**
   * Resolves URLs for the WSUsers actions, such as login, editGroup or setKeepConnexion.
   */
  public static final controllers.ReverseWSUsers WSUsers = new controllers.ReverseWSUsers(RoutesPrefix.byNamePrefix());
  public static final controllers.ReverseWSDocuments WSDocuments = new controllers.ReverseWSDocuments(RoutesPrefix.byNamePrefix());

  /**
   * Each router here produces JavaScript route definitions for the same controllers, which Play's
   * JavaScript reverse-router helper can bundle for browser code.
   */
  public static class javascript {
    
    public static final controllers.javascript.ReverseAssets Assets = new controllers.javascript.ReverseAssets(RoutesPrefix.byNamePrefix());
    public static final controllers.javascript.ReverseWSInvoices WSInvoices = new controllers.javascript.ReverseWSInvoices(RoutesPrefix.byNamePrefix());
    public static final controllers.javascript.ReverseWSAccounts WSAccounts = new controllers.javascript.ReverseWSAccounts(RoutesPrefix.byNamePrefix());
    public static final controllers.javascript.ReverseWSAnalyticalBreakdown WSAnalyticalBreakdown = new controllers.javascript.ReverseWSAnalyticalBreakdown(RoutesPrefix.byNamePrefix());
    public static final controllers.javascript.ReverseWSCapture WSCapture = new controllers.javascript.ReverseWSCapture(RoutesPrefix.byNamePrefix());
    public static final controllers.javascript.ReverseWSDMS WSDMS = new controllers.javascript.ReverseWSDMS(RoutesPrefix.byNamePrefix());
    public static final controllers.javascript.ReverseWSOBTypes WSOBTypes = new controllers.javascript.ReverseWSOBTypes(RoutesPrefix.byNamePrefix());
    public static final controllers.javascript.ReverseWSThirdParts WSThirdParts = new controllers.javascript.ReverseWSThirdParts(RoutesPrefix.byNamePrefix());
    public static final controllers.javascript.ReverseWSLogs WSLogs = new controllers.javascript.ReverseWSLogs(RoutesPrefix.byNamePrefix());
    public static final controllers.javascript.ReverseWSConnectors WSConnectors = new controllers.javascript.ReverseWSConnectors(RoutesPrefix.byNamePrefix());
    /**
     * JavaScript counterpart of the WSUsers entry above; the two lists are kept in the same order
     * and set of controllers.
     */
    public static final controllers.javascript.ReverseWSUsers WSUsers = new controllers.javascript.ReverseWSUsers(RoutesPrefix.byNamePrefix());
    public static final controllers.javascript.ReverseWSDocuments WSDocuments = new controllers.javascript.ReverseWSDocuments(RoutesPrefix.byNamePrefix());
  
  }


}
