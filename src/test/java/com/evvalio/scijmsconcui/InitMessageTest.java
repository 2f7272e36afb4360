/*
 * Checks that building an InitMessage writes the Init request and splits the one answer line at
 * its '#' marks into available pools, concentrator pools and SCI version, and that it refuses a
 * line without that layout or a reader with no line.
 */
package com.evvalio.scijmsconcui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class InitMessageTest {

	/**
	 * The constructor does the whole exchange at once: what it writes lands in sent, and the
	 * answer string is all it can read.
	 */
	private static InitMessage parse(String answer, StringWriter sent) throws IOException {
		return new InitMessage(new BufferedReader(new StringReader(answer)), new PrintWriter(sent));
	}

	@Test
	void sendsInitAndSplitsTheAnswerIntoPoolsAndVersion() throws IOException {
		StringWriter sent = new StringWriter();
		InitMessage init = parse("h/3,Inactive;#h/1,Active;h/2/KC,Active;#1.0.0\n", sent);

		assertEquals("Init", sent.toString().trim());
		assertEquals("h/3,Inactive;", init.getAvailableStr());
		assertEquals("h/1,Active;h/2/KC,Active;", init.getConcentratorStr());
		assertEquals("1.0.0", init.getSciVersionStr());
		// A trailing '#' with nothing after it gives a null version, not an empty string.
		assertNull(parse("#h/1,Active;#\n", new StringWriter()).getSciVersionStr());
	}

	@Test
	void refusesAnAnswerWithoutPoolsOrNoAnswer() {
		assertThrows(IOException.class, () -> parse("no pools here\n", new StringWriter()));
		// An empty reader has no line to read, and that also ends in IOException.
		assertThrows(IOException.class, () -> parse("", new StringWriter()));
	}
}
