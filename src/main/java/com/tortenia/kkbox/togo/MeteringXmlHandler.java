/*
 * Reads metering XML through parser callbacks into the static MeteringRecord. Each Item start adds
 * a record, and the text of Version, SongID and Times is applied to that record when the element
 * ends. The end of Metering stops the parser.
 */
package com.tortenia.kkbox.togo;

import unnamed.XmlHandler;
import unnamed.XmlParser;

/**
 * 播放紀錄 (Metering) XML 解析
 */
final class MeteringXmlHandler implements XmlHandler {

	private static final String tagNames[] = {
			"Version" , 
			"SongID" ,
			"Times", };
	
	private boolean keepText;
	private String text;

	/**
	 * 開始新元件時呼叫此方法,表示上一個元件已經解析結束
	 */
	public final void startElement(String elementName) {
		// Clears text at every start, so text from an earlier element can't be applied to a later
		// one.
		keepText = false;
		text = null;
		
		if (elementName.equals("Item")) {
			MeteringRecord.addRecord();
			return;
		}
		
		int i = 0;
		for (; i < tagNames.length; i++)
			if (elementName.equals(tagNames[i]))
				break;

		if (i < tagNames.length) {
			keepText = true;
			return;
		}

	}

	/**
	 * 元件已解析結束時呼叫此方法
	 */
	public final void endElement(String elementName) {
		if (elementName.equals("Metering")) {
			XmlParser.stop();
			return;
		}

		// This does nothing for other elements with no saved text.
		if (text == null)
			return;

		if (elementName.equals("SongID")) {
			MeteringRecord.bindSongId(text);
			return;
		}
		if (elementName.equals("Version")) {
			MeteringRecord.setVersion(text);
			return;
		}

		if (elementName.equals("Times")) {
			// Integer.parseInt throws NumberFormatException when Times text isn't a whole number.
			MeteringRecord.setPlayCount(Integer.parseInt(text));
		}
	}

	/**
	 * 解析xml值,這些值為<code>InputStream</code>所讀取到的
	 */
	public final void characters(String value) {
		// Each call replaces the saved text, so only the last chunk of an element is kept.
		if (keepText)
			text = value;
	}
}
