package ru.torteza.input.model.advanced.actions.request;

/**
 * The answer to an online request: the error of the server, the error of the service (0 when
 * none) and the data.
 */
public class Response<T> {

	private final int serverError;
	private final int serviceError;
	private final T data;

	public Response(int serverError, int serviceError, T data) {
		this.serverError = serverError;
		this.serviceError = serviceError;
		this.data = data;
	}

	public int getServerError() {
		return serverError;
	}

	public int getServiceError() {
		return serviceError;
	}

	public T getData() {
		return data;
	}

	/**
	 * Both codes must be zero. A service error alone makes the answer a failure, and RequestStep
	 * passes that code on as #error.code.
	 */
	public boolean isSuccess() {
		return serverError == 0 && serviceError == 0;
	}

	@Override
	public String toString() {
		return "Response{serverError=" + serverError + ", serviceError=" + serviceError + ", data=" + data + "}";
	}
}
