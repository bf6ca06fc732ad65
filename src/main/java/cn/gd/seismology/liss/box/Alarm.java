package cn.gd.seismology.liss.box;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Alarm, plays a sound file over and over while a link is down, until stopped.
 */
public class Alarm {

	/**
	 * the sound file, e.g. audio/danger.au
	 */
	private File soundFile;

	/**
	 * the sound playing, null when stopped or when it could not be played
	 */
	private Clip clip = null;

	/**
	 * @param soundFile sound file to play
	 * @throws IllegalArgumentException when the file can't be read as sound
	 */
	public Alarm(File soundFile) {
		try {
			// Only the file's format is checked here; no audio device is opened until startAlarm.
			AudioSystem.getAudioFileFormat(soundFile);
		} catch (UnsupportedAudioFileException uafEx) {
			throw new IllegalArgumentException(soundFile + ": " + uafEx.getMessage());
		} catch (IOException ioEx) {
			throw new IllegalArgumentException(soundFile + ": " + ioEx.getMessage());
		}
		this.soundFile = soundFile;
	}

	/**
	 * Starts playing the sound in a loop. Without an audio device this is reported and the
	 * caller carries on without sound.
	 */
	public synchronized void startAlarm() {
		System.err.println(new Date() + ":  Alarm started: " + soundFile);
		try {
			clip = AudioSystem.getClip();
			clip.open(AudioSystem.getAudioInputStream(soundFile));
			// Plays until stopAlarm stops it.
			clip.loop(Clip.LOOP_CONTINUOUSLY);
		} catch (Exception ex) {
			// no audio device (IllegalArgumentException or LineUnavailableException)
			System.err.println(new Date() + ":  Alarm can't play " + soundFile + ": " + ex);
			// With clip null, stopAlarm only prints its message.
			clip = null;
		}
	}

	/**
	 * Stops the sound.
	 */
	public synchronized void stopAlarm() {
		System.err.println(new Date() + ":  Alarm stopped: " + soundFile);
		if (clip != null) {
			clip.stop();
			// close releases the audio line, so the next startAlarm can open one again.
			clip.close();
			clip = null;
		}
	}
}
