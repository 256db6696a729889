/*
 * Orders stored records by the number before the first '|' in their UTF-8 text. Any failure to
 * decode or parse leaves the affected keys at 0.
 */
package ixmenia;

import javax.microedition.rms.RecordComparator;

class HistoryComparator implements RecordComparator {
	public HistoryComparator(){
   }  
  public int compare(byte[] o1, byte[] o2){// сравнение по числу до первого '|'
	  String s1 = null, s2 = null;
	  long i1 = 0, i2 = 0;
	  try{
		 s1 =(new String(o1, "UTF-8")).substring(0, (new String(o1, "UTF-8")).indexOf("|"));
		 i1 = Long.parseLong(s1);
		 s2 =(new String(o2, "UTF-8")).substring(0, (new String(o2, "UTF-8")).indexOf("|"));
		 i2 = Long.parseLong(s2);
	  }
	  catch (Exception e){}
	  // For example, "12|x" against "7|y" gives FOLLOWS.
	  if (i1 == i2) return RecordComparator.EQUIVALENT;
	  return (i1 < i2) ? RecordComparator.PRECEDES :
	                     RecordComparator.FOLLOWS;
  }
}
