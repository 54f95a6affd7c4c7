package com.ralsato.ghostlens;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralsato.ghostlens.camera.CameraSurface;
import com.ralsato.ghostlens.free.R;
import com.ralsato.ghostlens.media.MediaController;
import com.ralsato.ghostlens.media.SeekCallback;
import com.ralsato.ghostlens.sprite.SpriteView;
import com.ralsato.ghostlens.util.MessageHelper;

/**
 * The start: the camera preview fills the screen, the sprite view lies over it, and the media
 * controller is created. A tap on the preview focuses there. The activity is also told the export's
 * progress and the playback position.
 */
public class MainActivity extends Activity implements MediaController.PlaybackListener, SeekCallback {
    public CameraSurface cameraSurface;
    public SpriteView spriteView;
    public MediaController mediaController;
    /**
     * Set to stop a running export; the export then deletes its file.
     */
    public volatile boolean exportCancelled = false;
    /**
     * The video encoder's input surface while an export runs: the renderer draws the frames there.
     */
    public Surface exportSurface;
    /**
     * The progress last shown; -1 until onSurface tells that the export's muxer and encoders were
     * made, so an export that failed before is not reported as done.
     */
    public int exportPercent = -1;
    /**
     * The playback position last reported, in µs.
     */
    public long playbackPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        cameraSurface = new CameraSurface(this);
        root.addView(cameraSurface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        spriteView = new SpriteView(this);
        root.addView(spriteView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Touches the sprite view leaves reach the preview: a tap focuses where it lifts.
        cameraSurface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    cameraSurface.focusAt(event.getX(), event.getY());
                }
                return true;
            }
        });
        mediaController = MediaController.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraSurface.resume();
        spriteView.onResume();
    }

    @Override
    protected void onPause() {
        cameraSurface.pause();
        spriteView.onPause();
        super.onPause();
    }

    @Override
    public boolean isCancelled() {
        return exportCancelled;
    }

    @Override
    public void onSurface(Surface surface) {
        exportSurface = surface;
        exportPercent = 0;
    }

    /**
     * Shows the progress in steps of ten percent.
     */
    @Override
    public void onProgress(long currentPosition, long duration) {
        int percent = duration > 0 ? (int) (Math.min(currentPosition, duration) * 100 / duration) : 100;
        if (percent / 10 != exportPercent / 10) {
            MessageHelper.show(0, getString(R.string.export_progress, percent));
        }
        exportPercent = percent;
    }

    @Override
    public void onFinished() {
        exportSurface = null;
        MessageHelper.show(0, exportCancelled ? R.string.export_cancelled
                : exportPercent < 0 ? R.string.msg_err_common : R.string.export_done);
        exportPercent = -1;
    }

    @Override
    public void onUpdate(long position, long elapsed) {
        playbackPosition = position;
    }
}
