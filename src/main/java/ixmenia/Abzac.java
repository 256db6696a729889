package ixmenia;

import javax.microedition.lcdui.Font;

class Abzac
{
	private int type;
	private StringBuffer text;
	private int [] rowStarts=null;
	private int rowCount=0;

	public Abzac(int type, StringBuffer text)
	{
		this.type = type;
		this.text = text;
	}

	public int Color()
	{
		switch (type)
		{
			case 0: return IXMENIA.COLOR_0;
			case 1: return IXMENIA.COLOR_1;
			case 2: return IXMENIA.COLOR_2;
		}
		return type;
	}

	/**
	 * Splits the text into rows no wider than width, breaking at the last space before the
	 * overflow when there is one, and returns the row count.
	 */
	public int Split(Font font, int width)
	{
		rowStarts=new int[200];
		rowStarts[0]=0;
		rowCount=1;
		String text1=text.toString();
		char[]text2 = text1.toCharArray();
		boolean rollback=true;
		
		do
		{
			int i=0;
			
			while (i < text2.length)
			{
				
				// i grows while the first i+1 chars fit, so the char at i is the first that does
				// not; the row ends at the nearest space up to it, or else just before it, and takes
				// at least one char.
				if (font.charsWidth(text2,0,i+1) < width)
				{
					i++;
					continue;
				}
				else 
				{
					//trying to find nearest space
					int j;
					for (j=i; j>0 && !(text2[j]==' '); j--){}
					if  (j > 0) i=j;
					else if (i == 0) i=1;
					break;
				}
			}
			// rowStarts[rowCount] holds the end of the last row, so GetRow(row) can read
			// rowStarts[row+1] as its end.
			rowStarts[rowCount] = rowStarts[rowCount-1]+i;
			if (i==text2.length) 
			{ 
				rollback=false; 
			}
			else 
			{
				rowCount++;
				text1=text1.substring(i);
				text2=text1.toCharArray();
			}
		} while (rollback);
		return rowCount;
	}

	public String GetRow(int row)
	{
		if (row >= rowCount) return null;
		
		String s=text.toString();
		System.out.println("Abzac.GetRow from "+rowStarts[row]+" to "+rowStarts[row+1]);
		s=s.substring(rowStarts[row], rowStarts[row+1]);
		System.out.println("Abzac.GetRow row="+row+"; string="+s);
		// A break at a space leaves the space at the start of the next row; trim drops it.
		return s.trim();
	}
	
}
