/*
 * Plays looping MIDI background music for the current scene through a single shared Player.
 * playTrack turns a scene code into one of four files, stops any playing track, and calls
 * loadTrack to close the old player and build and prefetch a new one. It then starts that player
 * looping and applies the stored volume. stopTrack and adjustVolume act on that same player only
 * while it is in the STARTED state.
 */
package legend;

import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer {

	static Player player;

	static boolean musicEnabled;
	static int volume;
	static VolumeControl volumeControl;
	// Track compared with each request in playTrack; playTrack resets it to 0 once a track has started.
	static int musicTrack;

	static void loadTrack(int trackIndex)
	{
		DataInputStream dis=null ;
		// step records how far loading got, so the error message shows which call failed (1 open
		// stream to 5 done).
		int step=0;
		String[] trackFiles=
		{
			"city.mid",		//0
			"fight.mid",	//1
			"outside.mid",	//2
			"menu.mid"		//3
		};
		try {
			step=1;
			// trackIndex must be 0 to 3 to index trackFiles; the stream comes from the /res/
			// folder of the jar.
			dis = new DataInputStream("".getClass().getResourceAsStream("/res/"+ trackFiles[trackIndex]));
			step=2;
			// The player of the last track is released before the new one takes its place.
			if(player != null)
				player.close();
			player = Manager.createPlayer(dis, "audio/midi");
			step=3;
			player.realize();
			step=4;
			player.prefetch(); //预设资源，空间换时间。
			step=5;
			if(player != null && dis != null){
				dis.close();
				dis=null;
				System.gc();
			}

		} catch (Exception ex) {
			System.out.println("set music err is "+ex+"  bug = "+step);
			try {
				if(dis != null)
					dis.close();
			} catch (Exception e) {
			}
		}

	}

	static void playTrack(int trackIndex) {
		// Scene code 6 returns before the current track is touched, so whatever is playing keeps
		// playing.
		if(trackIndex==6)
			return;
		try {

			if(!musicEnabled)
				return;

			// A playing track is stopped and rewound only when musicTrack differs from
			// the request.
			if(player.getState()== Player.STARTED && musicTrack != trackIndex) {
				player.stop();
				player.setMediaTime(0);
			}

			//没有音乐
			if(trackIndex==7||trackIndex==9||trackIndex==11)
				return;

			int id = 0;
			// Code 4 picks city.mid when the selected cell is 0 or one more than a multiple of 6
			// (e.g. 7 gives (7-1)%6 = 0) and outside.mid otherwise (e.g. 3); code 5 picks
			// fight.mid, and any other code picks menu.mid.
			if(trackIndex == 4){
				if(MapView.getSelectedCell()==0||((MapView.getSelectedCell()-1)%6)==0){
					id = 0;
				}else{
					id = 2;
				}
			}else if(trackIndex == 5){
				id = 1;
			}else{
				id = 3;
			}

			String[] trackFiles=
			{
				"city.mid",		//0
				"fight.mid",	//1
				"outside.mid",	//2
				"menu.mid"		//3
			};
			loadTrack(id);
			System.out.println("id   =  "+trackFiles[id]);
			if(player.getState() != Player.STARTED) {

				// Loop count -1 repeats the track without end.
				player.setLoopCount(-1);
				player.start();
				volumeControl = (VolumeControl)player.getControl("VolumeControl");
				// The stored volume is applied to each newly created player.
				volumeControl.setLevel(volume);
			}

			musicTrack = 0;
		}catch (Exception ex) {
			System.out.println(" start music er:"+ex);
		}
	}

	static void stopTrack() {
		if(player.getState() == Player.STARTED) {
			try {
				player.stop();
				player.setMediaTime(0);
			}catch (MediaException ex) {
				System.out.println(" stop music er: "+ex);
			}
		}
	}

	static void adjustVolume(int delta) {
		if(player.getState()==Player.STARTED){
			if(volumeControl != null) {
				// The player's current level is read first, so the delta is added to what the
				// player really has.
				volume = volumeControl.getLevel();
			}
			volume += delta;
			if(volumeControl != null)
				volume = volumeControl.setLevel(volume);
		}
	}
}
