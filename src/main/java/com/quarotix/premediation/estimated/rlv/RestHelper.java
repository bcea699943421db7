/*
 * Sends one blocking HTTP POST of an estimation request with Basic authentication and turns the
 * reply into an EstimatriceResponse. The generator's map step calls it once per joined row, and
 * each call creates a new Jersey client.
 */
package com.quarotix.premediation.estimated.rlv;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.util.Base64;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class RestHelper {

	private static Logger logger = LogManager.getRootLogger();
	
	/**
	 * type is sent as the request content type; the generator passes application/json.
	 */
	public static EstimatriceResponse getEstimatedRlv(String webResourceUrl, String ocUsername, String ocPassword, String type, EstimatriceRequest estimatriceRequest) {
		Client client = Client.create();
		WebResource webResource = client.resource(webResourceUrl);
		// The Basic credential is the Base64 of username:password, with bytes taken in the
		// platform default charset.
		String basicAuthStr = Base64.getEncoder().encodeToString((ocUsername + ":" + ocPassword).getBytes());
		ClientResponse response = webResource.type(type).header("Authorization", "Basic " + basicAuthStr)
				.post(ClientResponse.class, estimatriceRequest);
		// Only exactly 200 counts as success; any other code, including 201 and 204, takes the
		// error branch.
		if (response.getStatus() != Response.Status.OK.getStatusCode()) {
			// Reads the error body as a response only to log its message; the call then fails with
			// the status code, which populateRow catches.
			EstimatriceResponse error = response.getEntity(EstimatriceResponse.class);
			if (error != null)
				logger.error(error.getMessage());
			throw new RuntimeException("Estimatrice Call Failed : HTTP error code : " + response.getStatus());
		}
		// The generator still checks for null and calls isValid before it uses the result.
		return response.getEntity(EstimatriceResponse.class);
	}
	
}
