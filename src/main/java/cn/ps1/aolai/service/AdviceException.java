/*
 * Turns exceptions thrown from controllers into the failure map built by UtilsService.failed, so
 * callers always get a map instead of an error page. Spring picks the most specific handler, so
 * FailedException keeps its own message.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.FailedException;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * @description controller层错误拦截处理，统一返回Map
 */
@RestControllerAdvice
public class AdviceException {

	@Autowired
	private UtilsService utils;

	@ExceptionHandler(FailedException.class)
	public Map<String, String> handleFailedException(FailedException ex) {
		return utils.failed(ex.getMessage());
	}

	/**
	 * Any other runtime exception prints its stack trace and replies with the fixed "doFailed"
	 * key, never its own message.
	 */
	@ExceptionHandler(RuntimeException.class)
	public Map<String, String> handleRuntimeException(RuntimeException ex) {
		ex.printStackTrace();
		return utils.failed("doFailed");
	}

	@ExceptionHandler(Exception.class)
	public Map<String, String> handleException(Exception ex) {
		ex.printStackTrace();
		return utils.failed(ex.getMessage());
	}

}
