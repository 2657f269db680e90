/*
 * Request of the download-rate type that sends one version property, read from
 * VersionControl.CONFIG.version each time the pairs are built.
 */
package com.synenor.message.request;

import com.synenor.message.base.Request;
import com.synenor.ydg.version.VersionControl;

public class DRateRequest extends Request {

	private String type = TYPE_DOWNLOAD_RATE;

	public String[][] getNameValuePairs() {
		return new String[][] { { "version", VersionControl.CONFIG.version }, };
	}

	public String getType() {
		return this.type;
	}

}
