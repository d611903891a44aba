/*
 * Unchecked exception whose message is a code, "invalidParams" by default.
 */
package cn.ps1.aolai.utils;

public class FailedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FailedException() {
		super("invalidParams");
	}

	public FailedException(String msgCode) {
		super(msgCode);
	}

}
