/*
 * Wraps the client's HTTP protocol with its server. selectServer fetches a server list to choose a
 * base address, INIT builds one command address per operation from it, and each later call appends
 * path segments, runs an ActHTTP worker thread and reads the UTF-8 reply. Most calls parse the
 * leading token of the reply as a return code: a positive code from the worker is passed through,
 * 0 means success, and an unparsable token becomes IXMENIA.DATA_ERROR. The command addresses are
 * static and shared by all instances, so INIT must run before any other request. PING, GET and
 * PINGALL poll the worker every 100 ms so the user can abort through IXMENIA.needInterrupt, while
 * the other calls block on join.
 */
package ixmenia;

import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.media.Manager;

public class HTTPLink {
	public static final int  Version = 200; //protocol version
	
	/**
	 * Stays null until selectServer runs; INIT concatenates every command address below from it,
	 * so those addresses are null until INIT has run.
	 */
	private static String baseUrl = null;
	private static String initUrl;
	private static String pingUrl;
	private static String requestUrl;
	private static String pingAllUrl;
	private static String getUrl;
	private static String setUrl;
	private static String registerUrl;
	private static String doneUrl;
	private  static String recUrl;
	private  static String channelListUrl;
	private  static String channelsUrl;
	private static String subscribeUrl;
	private static String accessUrl;
	
	/**
	 * Address of the latest request; each method overwrites it, so only the most recent one is
	 * held.
	 */
	private String url;
	public Log weblog = new Log();
	/**
	 * Connection used only by CLOSE, which opens it through Connector directly rather than through
	 * ActHTTP.
	 */
	public  static HttpConnection ic = null;
	public static final int COMM_ERROR = 998; 
	public static final int INTERRUPTED = 999;
	/**
	 * Set to a GraphicInterface state just before IXMENIA.ti.repaint(), so the screen can show
	 * whether a request or a download is in progress.
	 */
	public static int HTTPStatus;
	/**
	 * Filled only by a successful PINGALL: the story count and the reply text after its first
	 * line.
	 */
	public int HistoriesCount = 0;
	public String HistoriesResponce = null;
	
	/**
	 * Sets baseUrl from the text before the first '|' of the list reply, trimmed. The text between
	 * the first and second '|' must start with "IXMENIA"; otherwise one second lookup is made. A
	 * transport error or any parse exception sets the fixed fallback address instead.
	 */
	private void selectServer(int step){
		  url = "http://www.directory.example/servers.txt";
			ActHTTP ah = new ActHTTP(weblog,url);
			ah.start();
			try {
	      ah.join();
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
			int retcode = ah.getRC();
			// A transport failure goes straight to the fallback, with no second attempt.
			if (retcode > 0) {
				baseUrl = "http://fallback.example/app/";
				return;
		  }
			byte[] buffer =	ah.getBuffer();
			String reply = null;
			String b = null;		
			try {
				reply = new String(buffer, "UTF-8");
				baseUrl = reply.substring(0, reply.indexOf("|"));
				baseUrl = baseUrl.trim();
				reply = reply.substring(reply.indexOf("|") + 1);
				// Throws when there is no second '|'; the catch then sets the fallback and leaves
				// b null, which triggers the retry below.
				b = reply.substring(0, reply.indexOf("|"));
			}
			catch (Exception e){
			  baseUrl = "http://fallback.example/app/";
			}
			// The second pass never recurses, so at most two lookups are made.
			if (step == 2) return;
			// второй заход, если список серверов не распознан
			if ((baseUrl == null) || (b == null) || (!b.startsWith("IXMENIA"))){
				selectServer(2);
			}
      return;		
	}
	
	
	/**
	 * Chooses the server, builds the command addresses, reports a playable content type and
	 * registers the device. Returns IXMENIA.NEW_USER when no UserID was stored and the server
	 * issued one, and 0 when the stored id matches. A mismatched id or a non-numeric code gives
	 * DATA_ERROR; a transport code or a nonzero server code is returned unchanged.
	 */
	public int INIT() 	{
		  weblog.init(); //инициализация
		  String rest;
		  String id;
      String reply;
      int i;
      byte[] buffer;
		  Settings options = IXMENIA.options;
      //определяем сервер сайта
		  selectServer(1);
		  initUrl = baseUrl + "INIT" + "/";
		  pingUrl = baseUrl + "PING" + "/";
		  pingAllUrl = baseUrl + "PINGALL" + "/";
		  requestUrl = baseUrl + "REQUEST" + "/";
		  getUrl = baseUrl + "GET" + "/";
		  setUrl = baseUrl + "SET" + "/";
		  registerUrl = baseUrl + "REGISTER" + "/";
		  doneUrl = baseUrl + "DONE" + "/";
		  recUrl = baseUrl + "REC" + "/";
		  channelListUrl = baseUrl + "CHANNELLIST" + "/";
		  channelsUrl = baseUrl + "CHANNELS" + "/";
		  subscribeUrl = baseUrl + "SUBSCRIBE" + "/";
		  accessUrl = baseUrl + "ACCESS" + "/";
		  // Three passes in priority order; each later loop overwrites the earlier result, so mp3
		  // beats amr and amr beats plain. For example, a list holding "text/plain" and
		  // "audio/amr" yields "audio/amr". If nothing matches, or the query throws, the value
		  // stays "nothing/nothing".
		  String types = "nothing/nothing";
		  try{
	   	  String[] accepts = Manager.getSupportedContentTypes(null);
	   	  for (i = 0; i < accepts.length; i++){
	   		  if(accepts[i].endsWith("plain"))
	   			 types = "text/plain";
	   	  }
	   	  for (i = 0; i < accepts.length; i++){
		   		  if(accepts[i].endsWith("amr"))
		   			 types = "audio/amr";
		   	  }
	   	  for (i = 0; i < accepts.length; i++){
		   		  if(accepts[i].endsWith("mp3"))
		   			 types = "audio/mp3";
		   	  }
		  }
		  catch(Exception e){e.printStackTrace();}
		  //формируем запрос
		  url =  initUrl + "deviceID" + "/" + "" +"/" + Long.toString(0) + "/" + types;
	    // The request carries the literal segment "deviceID", an empty segment, a zero and the
	    // chosen content type.
	    ActHTTP ah = new ActHTTP(weblog,url);
	    ah.start();
	    try {
	      ah.join();
		  }
	    catch (InterruptedException ie) {
			  ie.printStackTrace();
		  }
	    int retcode = ah.getRC();
	    if (retcode > 0) return retcode;
	    // формируем ответ, заполняем настройки
	    buffer =	ah.getBuffer();
	    try {
	    	// The code is the text before the first space, or the whole reply when it has no
	    	// space.
	    	reply = new String(buffer, "UTF-8");
	    	//разбираем ответ
		    try{
		      // ответ из одного кода, без пробела: весь ответ и есть код
		      retcode = Integer.parseInt(reply.substring(0, findSpace(reply) < 0 ? reply.length() : findSpace(reply)).trim());
		    }
		    catch (NumberFormatException e){
		    	return IXMENIA.DATA_ERROR;
		    }
		    if (retcode == 0) {// все хорошо, регистрация успешна
			   rest = reply.substring(findSpace(reply)+ 1); // |1101 deviceID regnumber |
		       id = rest.substring(0, rest.indexOf(" "));
		       // A stored UserID of "0" means no id is known yet, so the server's id is adopted on
		       // this first connection.
		       if (options.UserID.equals("0")) {
		    	   options.SetUserID(id);// запоминаем
		    	   retcode = IXMENIA.NEW_USER;         // результат - первое подключение
		       }
		       // если уникальные ID не одинаковы
		       else if (!id.equals(options.UserID)) return IXMENIA.DATA_ERROR;//protocol  error
		       //информирование о регистрации
		       rest = rest.substring(rest.indexOf(" ")+1); 
		       // Takes the character just before the next space after the id, which is the last
		       // character of the third token. For example, "0 ID5 AB x" gives id "ID5" and
		       // Registration 'B'. That token must be followed by a space.
		       options.Registration = rest.charAt(rest.indexOf(" ")-1);
		    }
	    }
	    catch (UnsupportedEncodingException e){
	    	weblog.Add("HTTP reply conversion error: " + e.getMessage());
	    	// A failed UTF-8 conversion is logged and then raised as an unchecked exception rather
	    	// than returned as a code.
	    	throw new RuntimeException(e.getMessage());
	    }
		return retcode;
	} 
	
	
	/**
	 * Returns the index of the first ' ', or -1 when there is none; an empty string also gives -1.
	 * For example, "12 x" gives 2.
	 */
	private static int findSpace(String reply){
		int len;
		char[] ch;
		for(len = 0, ch = reply.toCharArray(); (len < reply.length()) && (ch[len] != ' ');len++);
		if(len == reply.length())
		    return -1; // пробел в строке найден не был
		return len;
	}
	
	/**
	 * Sends DONE with the user id, longitude and latitude. The response code is read only to
	 * complete the exchange, and the body is ignored. Only a failure to open the connection gives
	 * COMM_ERROR; otherwise the result is 0, even if reading the response fails.
	 */
	public int CLOSE(String longitude, String latitude){
		int retcode = 0;
		/*для запроса*/
		Settings options = IXMENIA.options;
		/*формируем запрос*/
		url = doneUrl + options.UserID + "/" + longitude + "/" + latitude;
		try{ic = (HttpConnection) Connector.open(url);}
		catch(Exception e) {retcode = COMM_ERROR; weblog.Add("close> open connection error: "+e.getMessage()); e.printStackTrace();}
		if (retcode > 0) return COMM_ERROR;
		try{
			if ( ic != null){
				ic.getResponseCode();
				ic.close();
			}
		}
		catch(Exception e){e.printStackTrace();}
		return 0;
	}
	
	
	/**
	 * With nClnl null, sends REQUEST with the GPS state only; otherwise sends PING with the story
	 * index and channel. On code 0 the rest of the reply is stored in story slot nS.
	 */
	public int PING(Story aStory, int nS, String nClnl, String gpsState){
		// протокол:
		// PING request -> PING reply
		// формируем запрос PING
		System.out.println("PING began");
		if(nClnl == null){
			url = requestUrl + gpsState;
		}
		else{	
			url = pingUrl + nS +"/"+ nClnl +"/"+ gpsState;
		}
    HTTPStatus = GraphicInterface.S_REQUESTING; 
		IXMENIA.ti.repaint();
    ActHTTP ah = new ActHTTP(weblog,url);
    ah.start();
    while(ah.isAlive()){
    	try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Checked after each 100 ms sleep, so an abort is noticed within about that time. The
		// worker thread is left running.
		if (IXMENIA.needInterrupt) {
		   System.out.println("isAlive: Interrupted");
		   return INTERRUPTED;
		}
    }
    int retcode = ah.getRC();
    if (retcode > 0) return retcode;
		// получаем ответ и разбираем его
		byte[] buffer;
    String reply = null;
    buffer = ah.getBuffer();
    try {
    	reply = new String(buffer, "UTF-8");
    }
    catch (Exception e){
    	return COMM_ERROR;
    }
		System.out.println("cnl = "+nS+" reply= "+ reply);
    // Newlines become spaces and " \n" is appended, so indexOf(" ") always finds a delimiter. For
    // example, the reply "0" becomes "0 \n", which gives code 0 and stores "\n".
    reply = reply.replace('\n',' ');
    reply += " " + "\n";
	  try{
	    retcode = Integer.parseInt(reply.substring(0, reply.indexOf(" "))); //разбираем ответ.если это не целое, то возвращаем ошибку
	  }
	  catch (NumberFormatException e){
	    return IXMENIA.DATA_ERROR;
	  }
  	if (retcode == 0) { // retCode 0
  		reply = reply.substring(reply.indexOf(" ") + 1); // убираем первое слово в строке: код возврата
  		aStory.SetStory(nS,reply);  // сохраняем остаток ответа
  		return 0;
  	} 
		else  {//retCode 1000..
			return retcode;
		} 
	} 
	
	
	/**
	 * Downloads each part of tempStory in turn, addressing the parts from 1. Each reply has a
	 * header "code repID response mime size " followed by size raw bytes, read byte by byte as
	 * characters. Any nonzero code stops the loop and is returned. After all parts the result is
	 * 0, and it is also 0 when there are no parts.
	 */
	public int GET(Story tempStory){
		System.out.println("GET began");
		String field;
		int retcode = 0;
		int size;
		byte[] buffer;
		byte[] out;
		HTTPStatus = GraphicInterface.S_RECEIVING;
		IXMENIA.ti.repaint();
		for (int i = 0; i < tempStory.GetLength(); i++){ // цикл по частям истории
			//формируем запрос GET
			url = getUrl + tempStory.GetRequest()+"/"+Integer.toString(i+1);
			ActHTTP ah = new ActHTTP(weblog,url);
			ah.start();
			while(ah.isAlive()){
		    	try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (IXMENIA.needInterrupt) {
					System.out.println("isAlive2: Interrupted");
					return INTERRUPTED;
				}
		    }
	        retcode = ah.getRC();
	        if (retcode > 0) return retcode;
	        // получаем ответ и разбираем его
	        buffer = ah.getBuffer();
	        char ch = ' ';
	        int pos = 0;
	        field = "";
	        // The first token ends at a space, a newline or the end of the buffer.
	        do{
	        	ch = (char) buffer[pos++];
	         	field = field + ch;
	          }while ((ch != ' ') && (ch !='\n') && (pos < buffer.length));
	          // When the buffer ran out, the whole buffer is the token and no delimiter is
	          // stripped.
	          if (pos < buffer.length){// протокол не закончил работу возвращением всего буфера
	        	  if(field.endsWith("\n")) field =  field.substring(0, field.indexOf("\n")); // разбираем ответ
                  else field =  field.substring(0, field.indexOf(" ")); // разбираем ответ
	          }
	          try{retcode = Integer.parseInt(field);}
	          catch (NumberFormatException e){return IXMENIA.DATA_ERROR;}
	          if (retcode == 0){
	        	  try{
	        	  field = "";
	        	  // Each remaining header field must end with a space; if a space is missing, the
	        	  // read runs past the buffer and the catch below returns DATA_ERROR.
	        	  do{
	        	    ch = (char) buffer[pos++];
	        	    field = field + ch;
	        	  }while(ch != ' ');//repID
	        	  field = "";
	        	  do{
	        	    ch = (char) buffer[pos++];
	        	    field = field + ch;
	        	  }while(ch != ' ');//response
	        	  field = "";
	        	  do{
	        	    ch = (char) buffer[pos++];
	        	    field = field + ch;
	        	  }while(ch != ' ');//mime
	        	  String mime =  field.trim();
	        	  field = "";
	        	  do{
	        	     ch = (char) buffer[pos++];
	        	     field = field + ch;
	        	  }while(ch != ' ');//size
	        	  // The field still holds its trailing space, so the number is cut before it.
	        	  try{size = Integer.parseInt(field.substring(0, field.indexOf(" ")));} // длина данных
	        	  catch (NumberFormatException e){return IXMENIA.DATA_ERROR;}
	        	  // For example, in "0 7 1 audio/amr 3 abc", pos stops at 'a', and size 3 fits the
	        	  // 3 remaining bytes.
	        	  if ((size < 0) || (size > buffer.length - pos)) return IXMENIA.DATA_ERROR; // длина вне полученного буфера
	        	  out = new byte[size];
	        	  for (int i2=0; i2< size ;i2++) // получение данных
	        	     out[i2] = buffer[pos++];
	        	  tempStory.AddSlice(mime,size,out,i); // добавляем часть в историю
	        	  }
	        	  catch (ArrayIndexOutOfBoundsException e){return IXMENIA.DATA_ERROR;} // ответ оборван до конца полей
	          }
	          else{
	        	  return retcode;
	          }
		}
		return retcode;
	} 
	
	/**
	 * Sends the GPS coordinates. The reply's first line is "code count", and the lines after it
	 * list the stories.
	 */
	public int PINGALL(String nLat, String nLong){//протокол PINGALL
		//формирование запроса и отсылка к серверу
		url = pingAllUrl + "GPS" + "/"+ nLat + "/"+ nLong;
		HTTPStatus = GraphicInterface.S_REQUESTING; 
		IXMENIA.ti.repaint();
	    ActHTTP ah = new ActHTTP(weblog,url);
	    ah.start();
	    while(ah.isAlive()){
	    	try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (IXMENIA.needInterrupt) {
			   System.out.println("pingall isAlive: Interrupted");
			   return INTERRUPTED;
			}
	    }
	    int retcode = ah.getRC();
	    System.out.println("pingall 1");
	    if (retcode > 0) return retcode;
		// получаем ответ и разбираем его
		byte[] buffer;
	    String reply = null;
	    String s1 = null, s2 = null;
	    int num = 0;
	    buffer = ah.getBuffer();
	    try{
	    	reply = new String(buffer, "UTF-8");
	    }
	    catch (Exception e){
	    	e.printStackTrace();
	    	return COMM_ERROR;
	     }
	    // A positive index means the newline is not at position 0; otherwise the whole reply is
	    // taken as the code.
	    if (reply.indexOf("\n") > 0){ //\n - ограничитель
	      if(reply.indexOf(" ") > 0){ // если там пробел есть
	    	s1 = reply.substring(0, reply.indexOf(" ")); // разбираем на части(код ошибки, количество)
	    	s2 = (reply.substring(reply.indexOf(" ") + 1, reply.indexOf("\n")));
	      }
	      else s1 = reply.substring(0, reply.indexOf("\n"));
	      reply = reply.substring(reply.indexOf("\n") + 1);
	    }
	    else s1 = reply;
	    try{retcode = Integer.parseInt(s1);}
	    catch (NumberFormatException e){
	    	e.printStackTrace();
	    	return IXMENIA.DATA_ERROR;}
	    /*разбираем ответ по частям*/
	    System.out.println("retcode = " + retcode);
	    // The count is checked only when it is present; without it the code is returned unchanged,
	    // including 0 with the history fields untouched.
	    if (s2 != null) 
	        if (retcode == 0){
	    	   try{num = Integer.parseInt(s2);}
	    	   catch (NumberFormatException e){e.printStackTrace(); return IXMENIA.DATA_ERROR;}
	    	   // Accepts a count from 1 to 100. For example, "0 3\nlist" sets HistoriesCount to 3
	    	   // and HistoriesResponce to "list".
	    	   if ((num >0) && (num <= 100)) {
	    		 HistoriesCount = num;
	    		 HistoriesResponce = reply;
	    		 return 0;
	    	   }
	    	   else return IXMENIA.DATA_ERROR;
	        }
	        else return retcode;
	    return retcode;
	}
	
	
	/**
	 * Appends the settings string to the SET address. The code is the first line of the reply, or
	 * the whole reply when there is no newline.
	 */
	public int PUT_SETTINGS(String settings)	{//protocol SET
		int retcode = 0;
		url = setUrl + settings;
		ActHTTP ah = new ActHTTP(weblog,url);
	    ah.start();
	    try {
	      ah.join();
		  }
	    catch (InterruptedException ie) {
			  ie.printStackTrace();
		  }
	    retcode = ah.getRC();
	    if (retcode > 0) return retcode;
	    // получаем ответ и разбираем его
	    byte[] buffer;
	    String reply = null;
	    buffer = ah.getBuffer();
	    try{
		  reply = new String(buffer, "UTF-8");
	    }
	    catch (Exception e){
	    }
	    try{
	      if (reply.indexOf("\n") > 0)
	        retcode = Integer.parseInt(reply.substring(0, reply.indexOf("\n")));
	      else
	        retcode = Integer.parseInt(reply);
	    }
	    catch (NumberFormatException e){
	    	    return IXMENIA.DATA_ERROR;}
		return retcode;
	} 
	
	
	/**
	 * Sends the email and phone as raw path segments and parses the code the same way as
	 * PUT_SETTINGS.
	 */
	public int REGISTER(String email, String phone)	{//protocol REGISTER
		int retcode = 0;
		//формируем запрос REGISTER
		url = registerUrl + email + "/" + phone;
		ActHTTP ah = new ActHTTP(weblog,url);
	    ah.start();
	    try {
	      ah.join();
		  }
	    catch (InterruptedException ie) {
			  ie.printStackTrace();
		  }
	    retcode = ah.getRC();
	    if (retcode > 0) return retcode;
	    // получаем ответ и разбираем его
	    byte[] buffer;
	    String reply = null;
	    buffer = ah.getBuffer();
	    try{
		  reply = new String(buffer, "UTF-8");
	    }
	    catch (Exception e){
		  return COMM_ERROR;
	     }	    
	    try{
	      if (reply.indexOf("\n") > 0)
	        retcode = Integer.parseInt(reply.substring(0, reply.indexOf("\n")));
	      else
	        retcode = Integer.parseInt(reply);
	    }
	    catch (NumberFormatException e){
	    	    return IXMENIA.DATA_ERROR;}
		return retcode;
	} 
	
	/**
	 * Uploads the recorded bytes through the three-argument ActHTTP constructor. Here latitude
	 * comes before longitude, the reverse of CLOSE.
	 */
	public int VOICE(byte[] out, String latitude, String longitude){//PUT voice
		int retcode = 0;
		url = recUrl + "0" + "/"+ "0" + "/" + latitude + "/" + longitude;
		ActHTTP ah = new ActHTTP(weblog,url,out);
		ah.start();
		try {
		  ah.join();
		  }
		catch (InterruptedException ie) {
		  ie.printStackTrace();
		  }
		retcode = ah.getRC();
		if (retcode > 0) 
			return retcode;
		// получаем ответ и разбираем его
		byte[] buffer;
		String reply = null;
		buffer = ah.getBuffer();
		try{
		  reply = new String(buffer, "UTF-8");
		  }
		catch (Exception e){
		  return IXMENIA.DATA_ERROR;
		  }
		try{
		  if (reply.indexOf("\n") > 0)
			retcode = Integer.parseInt(reply.substring(0, reply.indexOf("\n")));
		  else
			retcode = Integer.parseInt(reply);
		}
		catch (NumberFormatException e){
		   return IXMENIA.DATA_ERROR;}
		return retcode;
	} 
	
	
	/**
	 * Returns the raw channel list, or null on a transport error or when the reply has fewer than
	 * 10 characters.
	 */
	public String CHANNELS(){//Get channels
		url = channelListUrl;
		ActHTTP ah = new ActHTTP(weblog,url);
	    ah.start();
	    try {
	      ah.join();
		  }
	    catch (InterruptedException ie) {
			  ie.printStackTrace();
		  }
	    int rc = ah.getRC();
	    if (rc > 0) return null;
	    /*формируем ответ*/
	    String reply = null;
	    byte[] buffer;
	    buffer = ah.getBuffer();
	    try{reply = new String(buffer, "UTF-8");}
	    catch (Exception e){}
	   if (reply.length() < 10) return null;
	    else return reply;
	} 
	
	/**
	 * Same as CHANNELS but for the channel sets address.
	 */
	public String GETCHANNELS(){//Get channelsets
		url = channelsUrl;
		ActHTTP ah = new ActHTTP(weblog,url);
	    ah.start();
	    try {
	      ah.join();
		  }
	    catch (InterruptedException ie) {
			  ie.printStackTrace();
		  }
	    int rc = ah.getRC();
	    if (rc > 0) return null;
	    /*формируем ответ*/
	    String reply = null;
	    byte[] buffer;
	    buffer = ah.getBuffer();
	    try{reply = new String(buffer, "UTF-8");}
	    catch (Exception e){e.printStackTrace();}
       if (reply.length() < 10)
    	   return null;
	    else return reply;
	} 
	
	/**
	 * Appends the subscription string to the SUBSCRIBE address and parses the code from the first
	 * line.
	 */
	public int PUTCHANNELS(String channels){//PUT channelsets
		int retcode = 0;
		url = subscribeUrl + channels;
		ActHTTP ah = new ActHTTP(weblog,url);
		ah.start();
		try {
		  ah.join();
		  }
		catch (InterruptedException ie) {
		  ie.printStackTrace();
		  }
		retcode = ah.getRC();
		if (retcode > 0) return retcode;
		// получаем ответ и разбираем его
		byte[] buffer;
		String reply = null;
		buffer = ah.getBuffer();
		try{
		  reply = new String(buffer, "UTF-8");
		  }
		catch (Exception e){
		  return IXMENIA.DATA_ERROR;
		  }
		try{
		  if (reply.indexOf("\n") > 0)
			retcode = Integer.parseInt(reply.substring(0, reply.indexOf("\n")));
		  else
			retcode = Integer.parseInt(reply);
		}
		catch (NumberFormatException e){
		   return IXMENIA.DATA_ERROR;}
		return retcode;
	} 
	
	
	/**
	 * Returns the text after the first space when the code is 0, for example "0 KEY" gives "KEY".
	 * It returns null on a transport or encoding error, when there is no space or the space is at
	 * position 0, when the code is not numeric, or when the code is nonzero.
	 */
	public String ACCESS(String tourKey){
		int i = 0;
		url = accessUrl + tourKey;
		ActHTTP ah = new ActHTTP(weblog,url);
	    ah.start();
	    try {
	      ah.join();
		  }
	    catch (InterruptedException ie) {
			  ie.printStackTrace();
		  }
	    int rc = ah.getRC();
	    if (rc > 0) return null;
	    // получаем ответ и разбираем его
	    byte[] buffer;
	    String reply = null;
	    String access = null;
	    buffer = ah.getBuffer();
	    try {
	    	reply = new String(buffer, "UTF-8");
	    }
	    catch (UnsupportedEncodingException e){
	    	weblog.Add("HTTP reply conversion error: " + e.getMessage());
	    	return null;
	    }
	    if (findSpace(reply) <= 0) return null; //protocol error - no space in buffer
	    try{
		      i = Integer.parseInt(reply.substring(0, findSpace(reply)));
		    }
		    catch (NumberFormatException e){
		    	return null;
		  }
		  if (i == 0){
			  access = reply.substring(findSpace(reply)+ 1);
		 }
	   return access;
	} 
	
}
