package ixmenia;

public class HistoryRequest extends Thread {

	private  String requestId = null;
	private Go go;
	
	public HistoryRequest(String requestID){
		   requestId = requestID;
		   go = new Go();
	}
	
	public void run(){
		boolean isExist = false;
		int counter = -1;
		for(int i = 0; (i < IXMENIA.aStory.length)&&(IXMENIA.aStory != null); i++){
			if((IXMENIA.aStory[i] != null)&&(requestId.equalsIgnoreCase(IXMENIA.aStory[i].GetRequest()))){
				isExist = true;
				counter = i;
				break;
			}
		}
		if(!isExist){
        	/*нет такой истории*/
			 /*отсылаем на безотлагательное уточнение*/
			 IXMENIA.stream.Add(2,Messages.getMessage("33"));/*сообщение на экране*/
			 go.Execute(null,requestId,0);/*стартуем процесс*/
			 return;
		}
		/*работаем с сохраненной историей*/
		IXMENIA.mainlog.Add("History requests from RMS. Story number="+counter +"; request ID="+requestId);
		IXMENIA.aStory[counter].Play();/*стартуем воспроизведение*/
	}	
}
