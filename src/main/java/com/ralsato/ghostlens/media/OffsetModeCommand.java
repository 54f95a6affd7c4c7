/*
 * Job that sets the video pool's offset mode, which repositions its channels, and then posts event
 * 0 through MessageHelper.
 */
package com.ralsato.ghostlens.media;

import com.ralsato.ghostlens.util.MessageHelper;

public final class OffsetModeCommand extends Job {
	final MediaController controller;
	final int offsetMode;
	
	public OffsetModeCommand(MediaController controller, int offsetMode) {
		super();
		
		this.controller = controller;
		this.offsetMode = offsetMode;
	}
	
	@Override
	public final int runJob(JobQueue queue) {
		controller.videoPool.setOffsetMode(this.offsetMode);
        MessageHelper.postEvent(0, null);
		
		return 0;
	}
}
