// Stand-in for the engine's CTL source reader: the code to compile as a Reader.
package org.aldetec.ctl;

import java.io.StringReader;

public class SourceStringReader extends StringReader {

	public SourceStringReader(String code) {
		super(code);
	}
}
