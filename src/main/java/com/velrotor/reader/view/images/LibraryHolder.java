/*
 * Public-field holder for one library entry's widgets and state, keeping together its views,
 * whether the image or blacked-out image was drawn, bytes downloaded, position, catalog ID and
 * downloader status.
 */
package com.velrotor.reader.view.images;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrotor.reader.model.content.CatalogID;

public class LibraryHolder {

	public TextView textView;
	public TextView progress;
	public ImageView imageView;
	public ImageView deleteSelector;
	public ProgressBar progressBar;
    public ProgressBar indeterminate;
    public RelativeLayout relativeLayout;
    public boolean imageDrawn;
    public boolean blackedOutDrawn = false;
    public int progressInBytes;
    public int position;
    public CatalogID catalogID;
	public boolean isDownloaderRunning;
}
