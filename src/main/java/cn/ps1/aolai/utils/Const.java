/*
 * Shared constants: the UTF-8 charset, date patterns, request map and cookie keys, one-letter
 * Redis key prefixes, durations in seconds, a timeout, and a list of SQL operator and keyword
 * tokens.
 */
package cn.ps1.aolai.utils;

import java.nio.charset.Charset;

public class Const {
	public static final String UTF8 = "UTF-8";
	/**
	 * Digest converts every string to and from bytes with this charset.
	 */
	public static final Charset CHARSET = Charset.forName(UTF8);

	// DateFormat
	public static final String MON = "yyyyMM";
	public static final String DAY = "yyyyMMdd";
	public static final String SDF = "yyyy-MM-dd";
	/**
	 * XlsxUtil formats date cells with this same pattern, written there as a literal.
	 */
	public static final String DTF = "yyyy-MM-dd HH:mm:ss";

	// map key
	public static final String JSON_STR = "jsonstr";
	public static final String CERT_KEY = "k";
	public static final String IP_ADDR = "ipaddr";
	// cookie: 用户及令牌
	public static final String USER_ID = "userId";
	public static final String TOKEN = "token";

	// redis
	public static final String RDS_APPID = "a.";
	/**
	 * Each prefix is one letter and a dot, and all of them differ, so keys built on different
	 * prefixes never clash.
	 */
	public static final String RDS_TOKEN = "t.";
	public static final String RDS_DENY = "d.";
	public static final String RDS_LOSS = "l.";
	public static final String RDS_META = "m.";
	public static final String RDS_USER = "u.";
	public static final String RDS_BASE = "b.";
	public static final String RDS_ORGN = "o.";
	public static final String RDS_COMP = "c.";
	public static final String RDS_FLAG = "f.";
	public static final String RDS_CERT = "k.";
	public static final String RDS_CODE = "v.";
	public static final String RDS_ADDR = "i.";
	public static final String RDS_ROLE = "r.";

	// time sec.
	public static final int ONE_DD = 86400;
	/**
	 * ONE_DD is 24 × 3600; each value here is a multiple of 60 in the same unit.
	 */
	public static final int TEN_HH = 36000;
	public static final int TWO_HH = 7200;
	public static final int ONE_HH = 3600;
	public static final int TEN_MM = 600;
	public static final int TWO_MM = 120;
	public static final int ONE_MM = 60;
	/**
	 * TIMEOUT equals TWO_MM multiplied by 1000.
	 */
	public final static int TIMEOUT = 120000;

	public static final String[] SQL_EXPR = { "=", ">", "<", ">=", "<=",
			"<>", "!=", "!", "REGEXP", "RLIKE", "IS", "NOT", "NULL", "AND",
			"OR", "LIKE", "IN", "(", ")", "BETWEEN" };

}
