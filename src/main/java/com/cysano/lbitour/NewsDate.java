/*
 * Produces 14-character yyyyMMddHHmmss timestamps: a fixed starting value, or the current local
 * time.
 */
package com.cysano.lbitour;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class NewsDate {

	public static String getInitialDate() {
		return "19800101120000";
	}
	
	public static String getCurrentDate() {
		String format = "yyyyMMddHHmmss";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		GregorianCalendar calendar = new GregorianCalendar();
		StringBuffer dateBuf = new StringBuffer();
		// Required by this format overload; the field position it fills is never read.
		FieldPosition fp = new FieldPosition(0);
		sdf.format( calendar.getTime(), dateBuf, fp ) ;
		return dateBuf.toString();

    }

	
}
