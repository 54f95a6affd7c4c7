/*
 * Job that rewinds the audio pool to a stored int position, widened to the long rewind argument,
 * when it runs.
 */
package com.ralsato.ghostlens.media;

public final class RewindAudioCommand extends Job {
	final MediaController controller;
	final int position;
	
	public RewindAudioCommand(MediaController controller, int position) {
		super();
		
		this.controller = controller;
		this.position = position;
	}
	
	@Override
	public final int runJob(JobQueue queue) {
		controller.audioPlayer.rewind(position);
		
		return 0;
	}
}
