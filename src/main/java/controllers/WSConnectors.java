/*
 * Exposes connector operations over HTTP behind basic authentication: listing every connector,
 * saving a connector parsed from the JSON body, and recording the export state of a document
 * output. Each action hands its work to ConnectorService or DocumentOutputService and answers with
 * JSON or an empty 200. The two saving actions also pass along the user read from the request
 * attributes.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.drarotro.easycapture.core.model.bean.output.DocumentOutput;
import com.drarotro.easycapture.core.model.connectors.AConnector;
import com.drarotro.easycapture.core.model.output.OutputType;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.connectors.ConnectorService;
import com.drarotro.easycapture.observices.DocumentOutputService;

import controllers.authentication.BasicAuthenticationAction;
import controllers.authentication.OBAttrs;

import models.request.OBObjectID;

import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

/**
 * WSConnectors
 *
 * Controller called to perform any action relative to connectors / output element
 */
public class WSConnectors extends Controller {

    private final ConnectorService connectorService;
    private final DocumentOutputService documentOutputService;

    /**
     * WSConnectors constructor
     *
     * @param pConnectorService
     */
    @Inject
    public WSConnectors(final ConnectorService pConnectorService, final DocumentOutputService documentOutputService) {
        this.connectorService = pConnectorService;
        this.documentOutputService = documentOutputService;
    }

    /**
     * Return all connectors
     *
     * @return the result containing all connectors
     */
    @With({BasicAuthenticationAction.class})
    public Result getConnectors() {
        return ok(Json.toJson(connectorService.getAllConnectors()));
    }

    /**
     * Save the given connector
     *
     * @param request request whose JSON body is the connector
     * @return the result containing the saved connector
     */
    @With({BasicAuthenticationAction.class})
    public Result saveConnector(Http.Request request) {
        // The user is read from the request attributes under OBAttrs.USER, so this relies on an
        // earlier step in the action chain having stored it there.
        OBUser user = request.attrs().get(OBAttrs.USER);

        JsonNode json = request.body().asJson();
        // asJson gives null when the body is missing or is not JSON, and that case is answered
        // with 400 before any parsing.
        if (json == null) {
            return badRequest("Expecting Json data");
        }

        final AConnector pConnector = Json.fromJson(json, AConnector.class);
        connectorService.saveConnector(pConnector, user);
        // The same object that was handed to saveConnector is serialized back, so any change the
        // service makes to it in place appears in the response.
        return ok(Json.toJson(pConnector));
    }

    @With({BasicAuthenticationAction.class})
    public Result saveDocumentExportResult(Http.Request request, OBObjectID beanID, String outputType, String exportStatus) {
        OBUser user = request.attrs().get(OBAttrs.USER);
        // Both path strings go through valueOf before the service call, and an unmatched name is
        // not caught here, so such a request fails before any status is written.
        OutputType outType = OutputType.valueOf(outputType);
        DocumentOutput.STATE state = DocumentOutput.STATE.valueOf(exportStatus);
        documentOutputService.setOutputStatus(beanID.getId(), outType, state, user);
        return ok();
    }


}
