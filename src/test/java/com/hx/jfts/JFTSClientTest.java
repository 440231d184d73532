package com.hx.jfts;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class JFTSClientTest {

	@Test
	public void mainPrintsTheBytesOfTheUploadFlag() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			JFTSClient.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String n = System.lineSeparator();
		assertEquals("0" + n + "-1" + n + "0" + n + "7" + n, printed.toString("UTF-8"));
	}
}
