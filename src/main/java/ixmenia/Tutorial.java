/*
 * Runs one tutorial step each time the thread starts: it executes Go with the coordinate pair at a
 * static index that all instances share, advances that index, then clears the tutorial flag and
 * allows the tutorial to open again.
 */
package ixmenia;

public class Tutorial extends Thread {
	
	private static int index = 0;
	private String [][] entries = new String[8][2];
	
	public Tutorial(){
		entries[0][0]="75.0";
		entries[0][1]="75.0";
		entries[1][0]="75.0";
		entries[1][1]="75.0";
		entries[2][0]="75.0";
		entries[2][1]="75.0";
		entries[3][0]="75.0";
		entries[3][1]="75.0";
		entries[4][0]="75.0";
		entries[4][1]="75.0";
		
	}
	

	public synchronized void run () {
			try {
				Go go = new Go();
				
				if (index > 4) {
					IXMENIA.stream.Add(Messages.getMessage("150"));
					IXMENIA.ti.repaint();
				} else {
					System.out.println("tutorial row #33");
					go.Execute(entries[index][0], entries[index][1], 1);
					index++;
					HTTPLink.HTTPStatus = GraphicInterface.S_READY;
					
				}
				// Keeps the shared index in 0..4, so after row 4 it becomes 5 and then wraps to 0.
				index = index%5;
				GraphicInterface.isTutorial = false;
				GraphicInterface.canOpenTutorial = true;
			} catch (Exception e) {
				e.printStackTrace();
			}	
	}
}
