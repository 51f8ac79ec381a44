package appl;

import javax.microedition.lcdui.Display;

/**
 * Wraps text into a fixed number of display lines, hyphenating words by the rules in
 * canHyphenateAt, and adds a status line below them.
 */
public final class TextSplitter {

	private Appl app;
	public String lines[];
	private boolean reversed = false;
	private int cursor,lineLimit;


	public TextSplitter(Appl parent)
	{
		app = parent;
		Display.getDisplay(app);

		// Replaces app.startupState using imei. parseInt throws NumberFormatException unless imei
		// is a plain decimal integer, and the division throws if startupState is zero.
		int tmpState = Integer.parseInt(app.imei);
		tmpState /= app.startupState;
		tmpState += app.pendingAction;
		tmpState *= app.pendingAction;
		app.startupState = tmpState;
	}


	private String stripNewlines(String str)
	{
		int x=0;

		StringBuffer sb = new StringBuffer( str );
		String text = str;


		while (x != -1)
		{
			x = text.indexOf('\n');

			//when newline is found
			if (x!= -1)
			{
				sb=sb.delete(x, x + 1);
				text = sb.toString();
			}
		}

		return text;
	}


	private String stripDoubleSpaces(String str)
	{
	int x=0;

	StringBuffer sb = new StringBuffer( str );
	String text = str;


		while (x != -1)
		{
			x = text.indexOf("  ");

			//when a double space is found
			if (x!= -1)
			{
				sb=sb.delete(x, x + 1);
				text = sb.toString();
			}

		}

		return text;
	}

	/**
	 * Fills lines[0..lines-1] with wrapped text and lines[lines] with the status line, and returns
	 * the number of letters placed. Each pass of the loop below stores exactly one line, so in
	 * forward mode the cursor ends at lines, the slot for the status line.
	 */
	public final int wrap(String text2, int lines, int width, boolean rtl)
	{
		reversed = rtl;

		// Right-to-left output fills the text rows from the last one upward, and each row is
		// stored reversed.
		if (reversed)
		{
			cursor = lines-1;
		}
		else
		{
			cursor = 0;
		}



		//remove spaces
		text2 = stripDoubleSpaces(text2);
		//remove newlines
		text2 = stripNewlines(text2);



		// One slot beyond the requested rows holds the status line.
		lineLimit = lines+1;

		this.lines = new String[lineLimit];

		String token1;

		int i=0;
		int letters = 0;

   		for (int j=0; j < lines  ; j++)
      		{
			//stays true while the word at the end of the line has to be split with a hyphen
			boolean hyphenate = true;

			if (text2 != "")
			{
				boolean lineBroken = false;
				int index = 0;

				//replace carriage returns with spaces, unless a carriage return ends the line
				while (index != -1)
				{
					// token1 is the window where a carriage return still affects this line: at
					// most width+1 characters.
					int len = text2.length();
					if( len <= width )
		            		{
		                		token1 = text2.substring(0, len);
		            		}
		        		else
		        		{
		                		token1 = text2.substring(0, width+1);
		            		}

					index = token1.indexOf(0x0d);

					// A carriage return followed by a space ends the line there. Any other one
					// becomes a space, and the window is searched again.
					if (index != -1)
					{
						if ((index + 1 < len) && (text2.charAt(index+1) == ' '))
						{
							addLine(text2.substring(0, index)); //sto
							text2 = text2.substring(index + 1);
							lineBroken = true;
							break;
						}

						StringBuffer sb = new StringBuffer( text2 );

						sb=sb.delete(index, index + 1);
						sb=sb.insert(index, ' ');

						text2 = sb.toString();
					}
				}

				if (!lineBroken)
				{
					int len = text2.length();

					if (len <= width)
					{
						addLine(text2); //sto
						text2 = "";
					}
					else
					{
						//first hyphenation case, if there is a space char surrounding the hyphenation point
						char spaceChar = text2.charAt(width-1);
						char spaceChar2 = text2.charAt(width);

						// A break right at width needs no hyphen. The line is cut after width
						// characters, and a space at position width is dropped from the rest.
						if ((spaceChar == ' ') && (spaceChar2 != ' '))
						{
							addLine(text2.substring(0, width )); //sto
							text2 = text2.substring(width);
						}
						else if (spaceChar2 == ' ') //in this situation we need to skip one char
						{
							addLine(text2.substring(0, width )); //sto
							text2 = text2.substring(width+1);
						}
						else
						{
							//walk back to the last space or a valid hyphenation point
							int z = 0;

							// z counts characters given back to the next line. Example: width 10
							// and z 2 give a line of the first 7 characters plus "-", and the rest
							// starts at index 7.
							while (hyphenate)
							{
								// no space and no hyphenation point in the row: the word is cut
								// at width, and z = -1 makes the rest start at index width
								if (width-2-z < 1)
								{
									addLine(text2.substring(0, width));
									hyphenate = false;
									z = -1;

									continue;
								}

								spaceChar = text2.charAt(width-1-z);
								spaceChar2 = text2.charAt(width-2-z);

								//space has been encountered at the back of the line => get out
								if ((spaceChar == ' ') || (spaceChar2 == ' '))
								{
									addLine(text2.substring(0, width-1-z)); //sto
									hyphenate = false;

									continue;
								}

								if (!canHyphenateAt(text2, width-2-z))
								{
									++z;
								}
								else //valid hyphenation point!
								{
									if (!reversed)
									{
										addLine(text2.substring(0, width-1-z) + "-");
									}
									else
									{
										//the hyphen is put in front of the rest of the text instead
										addLine(text2.substring(0, width-1-z));
									}
									break;
								}
							}
							// hyphenate is still true only when a hyphenation point ended the walk
							// back. In reversed mode the hyphen then goes at the start of the
							// remaining text.
							if (!reversed)
								text2 = text2.substring(width-1-z);
							else
							{
								if (hyphenate)
									text2 = "-" + text2.substring(width-1-z);
								else
									text2 = text2.substring(width-1-z);
							}
						}
					}
				}
			}
			else //new line?
			{
				// Once the text is used up, the remaining rows are stored as empty strings.
				addLine(text2); //sto
			}
		}



		//count the letters in the wrapped lines
		for( int j = 0; j < lines; j++) {

				// Letters are printable ASCII other than '-', plus U+0410..U+044F.
				int len = getLine(j).length();

				for( i = 0; i < len; i++) {
					char letter = getLine(j).charAt(i);

					if (((letter >= '!') && (letter <= '~')) && (letter!='-'))
						++letters;
					if ((letter >= '\u0410') && (letter <= '\u044f'))
						++letters;
				}
		}
		if (!reversed)
			addLine(" ".concat(Integer.toString(app.getProgress())).concat("%").concat(app.getFileName()));
		else
		{
			// The status line always goes into the extra slot at index lines.
			this.cursor = lines;
			addLine(reverse(" ".concat(Integer.toString(app.getProgress())).concat("%").concat(app.getFileName())));
		}
		return letters;


	}

	/**
	 * Allows a break between currIndex and currIndex+1. Each part of the word must keep at least
	 * two characters and a vowel. The letter rules below are mirrored for reversed text.
	 */
	private boolean canHyphenateAt(String inputLine, int currIndex)
	{
		char currentChar = inputLine.charAt(currIndex);
		char nextChar = inputLine.charAt(currIndex + 1);
		char currentChar2 = inputLine.charAt(currIndex - 1);
		int k=0;

		char char2prevBuf = inputLine.charAt(currIndex+2);


		if ((currentChar2 == ' ') || (char2prevBuf == ' '))
			return false;

		boolean noVowel = true;

  		for (k=0; ((currIndex + 1) + k < inputLine.length()) && (inputLine.charAt(  (currIndex + 1) + k ) != ' '); ++k)
		{
  			if (isVowel(inputLine.charAt(currIndex + 1 + k)))
  			{
  				noVowel = false;
  				break;
  			}
  		}

		if (noVowel)
			return false;

		noVowel = true;
		for (k=0; (currIndex - k >= 0) && (inputLine.charAt(currIndex - k) != ' ' ); ++k)
		{
  			if (isVowel(inputLine.charAt(currIndex - k)))
  			{
  				noVowel = false;
  				break;
  			}
  		}

		if (noVowel)
			return false;

		//separate final consonant
		if (reversed)
		{
			//if the current char is a vowel, and the next char is not vowel, that's false
			if (isVowel(currentChar) && (!isVowel(nextChar)))
				return false;
		}
		else
		{
			if ((!isVowel(currentChar)) && (isVowel(nextChar)))
				return false;
		}


		//checking whether the soft or the hard sign remains on the current line
		if (reversed)
		{
			if (((currentChar == '\u044c') || (currentChar == '\u044a')))
				return false;
		}
		else
		{
			if (((nextChar == '\u044c') || (nextChar == '\u044a')))
				return false;
		}


		//do not separate the short i from a neighbouring simple vowel
		if (reversed)
		{
			if (((nextChar == '\u0439') ||  (nextChar == '\u0419')) && (isSimpleVowel(currentChar)))
				return false;
		}
		else
		{
			if (((currentChar == '\u0439') ||  (currentChar == '\u0419')) && (isSimpleVowel(nextChar)))
				return false;
		}


		return true;

	}

	private boolean isVowel(char inputCharacter)
	{
		if (	(inputCharacter == '\u0430') ||
			(inputCharacter == '\u0410') ||
			(inputCharacter == '\u0435') ||
			(inputCharacter == '\u0415') ||
			(inputCharacter == '\u0451') ||
			(inputCharacter == '\u0401') ||
			(inputCharacter == '\u0438') ||
			(inputCharacter == '\u0418') ||
			(inputCharacter == '\u043e') ||
			(inputCharacter == '\u041e') ||
			(inputCharacter == '\u0443') ||
			(inputCharacter == '\u0423') ||
			(inputCharacter == '\u044b') ||
			(inputCharacter == '\u042b') ||
			(inputCharacter == '\u044d') ||
			(inputCharacter == '\u042d') ||
			(inputCharacter == '\u044e') ||
			(inputCharacter == '\u042e') ||
			(inputCharacter == '\u044f') ||
			(inputCharacter == '\u042f') ||

			(inputCharacter == 'e') ||
			(inputCharacter == 'E') ||
			(inputCharacter == 'y') ||
			(inputCharacter == 'Y') ||
			(inputCharacter == 'i') ||
			(inputCharacter == 'I') ||
			(inputCharacter == 'o') ||
			(inputCharacter == 'O') ||
			(inputCharacter == 'a') ||
			(inputCharacter == 'A'))
		{
			return true;
		}
		else
			return false;
	}

	private boolean isSimpleVowel(char inputCharacter)
	{
		if (	(inputCharacter == '\u0430') ||
			(inputCharacter == '\u0410') ||
			(inputCharacter == '\u0435') ||
			(inputCharacter == '\u0415') ||
			(inputCharacter == '\u0438') ||
			(inputCharacter == '\u0418') ||
			(inputCharacter == '\u043e') ||
			(inputCharacter == '\u041e') ||
			(inputCharacter == '\u0443') ||
			(inputCharacter == '\u0423') ||
			(inputCharacter == '\u044b') ||
			(inputCharacter == '\u042b') ||
			(inputCharacter == '\u044d') ||
			(inputCharacter == '\u042d'))
		{
			return true;
		}
		else
		{
			return false;

		}
	}


	public final String reverse(String toReverse)
	{
		StringBuffer sb = new StringBuffer( toReverse );
		return sb.reverse().toString();
	}

	/**
	 * Stores a trimmed line at the cursor and moves the cursor. Once the cursor leaves the array,
	 * it returns false and the line is dropped.
	 */
	private boolean addLine(String outputString)
	{
		//right-to-left: fill the lines from the bottom up
		if (reversed == true)
		{
			if (cursor >= 0)
			{
				lines[cursor] = reverse(outputString).trim();
				--cursor;
				return true;
			}
			else
				return false;
		}
		else
		{
			if (cursor < lineLimit)
			{
				lines[cursor] = outputString.trim();
				++cursor;
				return true;
			}
			else
				return false;
		}
	}


	/**
	 * An index at or past lineLimit gives an empty string instead of throwing.
	 */
	public final String getLine(int lineIdx)
	{

		if (lineIdx < lineLimit)
			return lines[lineIdx];


		else
		{
			
			return "";
			
		}
	}


}
