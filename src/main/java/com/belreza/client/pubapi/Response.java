/*
 * Carries the result of an API call as a status, OK or ERROR, plus an optional value; the client
 * reads each JSON reply into this shape and checks the status against OK_STATUS.
 */
package com.belreza.client.pubapi;

public class Response {

	public static final String OK_STATUS = "OK";
	public static final String ERROR_STATUS = "ERROR";

	public static final Response OK = new Response(OK_STATUS);
	public static final Response ERROR = new Response(ERROR_STATUS);

	public String status;
	public Object value;

	public Response(String status) {
		super();
		this.status = status;
		this.value = null;
	}

	public Response(String status, Object value) {
		super();
		this.status = status;
		this.value = value;
	}

	public static Response OK(Object value) {
		return new Response(OK_STATUS, value);
	}

	public static Response ERROR(Object value) {
		return new Response(ERROR_STATUS, value);
	}

}
