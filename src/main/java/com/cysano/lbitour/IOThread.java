/*
 * Contract for a background I/O job: start it, then read its output or error.
 */
package com.cysano.lbitour;

public interface IOThread
{
		public void start();
		public String getOutput();
		public String getError();
}
