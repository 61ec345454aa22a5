/*
 * Outcome kinds carried by HttpException: HTTP status kinds, plus network and local application
 * failures.
 */
package com.draratro.scalar.lib.ddclient.http;

public enum HttpResponse {
	OK,
	BadRequest,
	Forbidden,
	NotFound,
	NotAcceptable,
	RequestTimeout,
	InternalServerError,
	NotImplemented,
	ServiceUnavailable,
	Unknown,

	NetworkError,
	ApplicationException
}
