package com.tortenia.kkbox.togo;

import com.tortenia.kkbox.ui.KKMIDlet;

import java.util.Vector;

import unnamed.Exportable;

/**
	Parses time-tagged lyrics lines of the form "[mm:ss mm:ss]text" and tracks which
	lines are active at a given media time.
 */
public final class LyricsParser implements Exportable
{
	/** Vector for holding lyrics lines */
	private Vector lyrics = null;
	
	/**
		Parses the lyrics between &lt;lyrics&gt; and &lt;/lyrics&gt; into the lyrics vector.
		
		@param	lyricsStr
	 		The string containing the lyrics content
	 	@return
	 		<code>false</code> if the string is <code>null</code> or empty, <code>true</code> otherwise
	 */
	public final boolean parseLyrics(final String lyricsStr)
	{
		// The vector is cleared before the input is checked, so null or empty input leaves no
		// lyrics from an earlier parse.
		if(lyrics != null) lyrics.removeAllElements();
		if(lyricsStr == null || lyricsStr.length() == 0)
		{
			return false;
		}
		String lyricsBody = new String();
		final String lowLyrics = lyricsStr.toLowerCase();
		// Tags are found case-insensitively on the lowercase copy, and those indices are then
		// applied to the original string.
		final int lyricsStart = lowLyrics.indexOf("<lyrics>");
		if(lyricsStart != -1)
		{
			final int xa = lyricsStart + "<lyrics>".length();
			final int xe = lowLyrics.indexOf("</lyrics>");
			// If either tag is missing, the body stays empty: no lines are parsed, yet true is
			// returned.
			if(xe != -1)
			{
				lyricsBody = lyricsStr.substring(xa, xe);
			}
		}
		
		Vector contentLines = splitLines(lyricsBody);
		final int timeSize = contentLines.size();
		if(lyrics == null)
		{
			lyrics = new Vector(timeSize);
		}
		LyricLine entry;
		for(int m = 0; m < contentLines.size(); m++)
		{
			String line = (String)(contentLines.elementAt(m));
			entry = null;
			int f = line.indexOf('[');
			final int secondSqr = line.indexOf(']');
			if(secondSqr != -1 && f != -1)
			{
				// For "[01:05 01:09]Hi" this gives "01:05 01:09", which is split at the space into
				// start and end.
				String lyricsPos = new String(line.substring(f + 1, secondSqr));
				String start;
				String end;
				if((f = lyricsPos.indexOf(' ')) != -1)
				{
					start = lyricsPos.substring(0, f);
					end = lyricsPos.substring(f + 1);
					entry = new LyricLine();
					entry.start = parseTimestamp(start);
					entry.end = parseTimestamp(end);
					final int cr = line.indexOf('\n');
					if(cr != -1)
					{
						entry.text = line.substring(secondSqr + 1, cr);
					}
					else
					{
						entry.text = line.substring(secondSqr + 1);
					}
					// trim() also removes a CR left over from CRLF line ends.
					entry.text = entry.text.trim();
					// Strip a leading <type=...> tag
					String l = new String(entry.text);
					final String rid = new String("<type=");
					final String vid = new String(">");
					if((f = l.indexOf(rid)) != -1)
					{
						final int w = l.indexOf(vid);
						// The '>' must come before f + 10. For example, "<type=1>Hello" becomes
						// "Hello", while a line that ends right at '>' becomes empty.
						if(w < f + 4 + 5 + 1 && w + 1 < l.length())
						{
							l = l.substring(w + 1);
						}
						else if(w == l.length() - 1)
						{
							l = "";
						}
					}
					entry.text = l;
					// Strip a <sec_st> tag
					final String lsec = new String(l);
					final String se = new String("<sec_st>");
					if((f = lsec.indexOf(se)) != -1)
					{
						// The tag is dropped only when the line has at least 10 characters, so
						// "<sec_st>a" keeps the tag.
						if(lsec.length() > se.length() + 1)
							entry.text = lsec.substring(0, f) + lsec.substring(f + se.length());
					}
				}
			}
			if(entry != null)
			{
				lyrics.addElement(entry);
			}
		}
		return true;
	}
	/**
		Splits the text into lines and keeps only those starting with a
		"[mm:ss mm:ss]" tag.
	*/
	private Vector splitLines(final String text)
	{
		final Vector ret = new Vector();
		if(text.length() == 0)
		{
			return ret;
		}
		try
		{
			String lines = new String(text);
			// A newline is appended so the last line is also emitted by the loop.
			if(lines.charAt(lines.length() - 1) != '\n')
			{
				lines = lines + "\n";
			}
			int f0 = 0;
			for(int m = 0; m < lines.length(); m += 1)
			{
				if(lines.charAt(m) == '\n')
				{
					final String line = new String(lines.substring(f0, m));
					// Exact fixed positions are required, with two-digit fields. "[01:05 01:09]Hi"
					// passes; "[1:05 1:09]Hi" and any line under 13 characters are dropped.
					boolean eligeable = (line.length() == 0) ? false : 
						(line.length() < 13) ? false : 
							(line.charAt(0) == '[' &&
							line.charAt(3) == ':' && 
							line.charAt(6) == ' ' &&
							line.charAt(9) == ':' && 
							line.charAt(12) == ']');
						
					if(eligeable == true)
					{
						ret.addElement(line);
					}
					// The newline itself is excluded from both this line and the next.
					f0 = m + 1;
				}
			}
		}
		catch(Exception e)
		{
			KKMIDlet.showError("splitIntoLegalLines 失敗");
		}
		return ret;
	}
	
	/**
		Parses a time stamp into hundredths of a second.
		
		@param	timeText
			The time stamp string in the format of "mm:ss".
		@return
			The time stamp in hundredths of a second, -1 if the input is blank, or 0 if it
			has no ':'.
	 */
	private int parseTimestamp(final String timeText)
	{
		final String text = new String(timeText);
		final String trimmed = text.trim();
		int len;
		if((len = trimmed.length()) == 0)
		{
			return -1;
		}
		int f = 0;
		if((f = timeText.indexOf(':')) == -1)
		{
			return 0;
		}
			
		String mm = new String();
		String ss = new String();
			
		// At most two digits of minutes are used
		final String min = (f < 3) ? trimmed.substring(0, f) : trimmed.substring(0, 2);
		final String sec = trimmed.substring(f + 1);
		
		String mm0 = stripLeadingZeros(min);
		String ss0 = stripLeadingZeros(sec);
		
		int ret = 0;
		try
		{
			// For example, "01:05" gives (60*1 + 5) * 100 = 6500. A parse failure shows an error
			// and returns 0.
			ret = (60 * Integer.parseInt(mm0) + Integer.parseInt(ss0)) * 100;
		}
		catch(Exception e)
		{
			KKMIDlet.showError("無法取得 Integer: " + mm0);
		}
		return ret;
	}
	
	/**
	 	Strips the leading zeros from the digit string, keeping at least one character.
	 	
	 	@param	digits
	 		The digit string
	 	@return
	 		The stripped string.
	 */
	private static String stripLeadingZeros(final String digits)
	{
		String ret = new String(digits);
		// At least one character is kept, so "00" becomes "0" and parseInt() still gets a digit.
		while(ret.length() > 1)
		{
			if(ret.charAt(0) == '0')
				ret = ret.substring(1);
			else break;
		}
		return ret;
	}

	/**
		Marks each lyrics line as selected when the given time lies within its range, and
		finds the first selected line.
		
		@param	mediaTime
			The media time in microseconds
		@return
			The first selected index. -1 if no line is selected or there are no lyrics
	 */
	public final int findLineIndex(final long mediaTime)
	{
		int selected = -1;
		if(lyrics == null) return -1;
		// Convert to hundredths of a second
		final int timeRange = (int)(mediaTime / 10000);
		for(int a = 0; a < lyrics.size(); a++)
		{
			LyricLine entry = (LyricLine)(lyrics.elementAt(a));
			if(entry.start <= timeRange && timeRange < entry.end)
			{
				entry.selected = true;
				// Overlapping lines can all be selected; only the lowest index is returned.
				if(selected == -1)
				{
					selected = a;
				}
			}
			else
			{
				entry.selected = false;
			}
		}
		return selected;
	}

	/**
		Obtains the text of the lyrics line at the given index.
		
		@param	index
			The index of the lyrics line to be fetched
		@return
			The lyrics line text, or an empty String when the index is out of range
	 */
	public final String getLineText(final int index)
	{
		String ret = new String();
		if(index >= 0 && lyrics != null && index < lyrics.size())
		{
			final LyricLine entry = (LyricLine)(lyrics.elementAt(index));
			ret = entry.text;
		}
		return ret;
	}
	
	/**
	 	Returns whether the given lyrics line is selected.
	 	
	 	@param	index
	 		The index of the lyrics line
	 	@return
	 		<code>true</code> if the line is currently selected, <code>false</code> otherwise
	 		or when the index is out of range
	 */
	public final boolean isLineActive(final int index)
	{
		boolean ret = false;
		if(index >= 0 && lyrics != null && index < lyrics.size())
		{
			final LyricLine entry = (LyricLine)(lyrics.elementAt(index));
			ret = entry.selected;
		}
		return ret;
	}
	
	/**
		Gets the number of lyrics lines.
		
		@return
			The number of lyrics lines. Zero if the Vector is not yet initialized
	 */
	public final int size()
	{
		if(lyrics != null)
		{
			return lyrics.size();
		}
		return 0;
	}
}
