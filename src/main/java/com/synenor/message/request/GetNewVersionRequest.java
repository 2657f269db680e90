/*
 * Request of the get-new-version type that sends one version property, read from
 * VersionControl.CONFIG.version whenever the pairs are built.
 */
package com.synenor.message.request;

import com.synenor.message.base.Request;
import com.synenor.ydg.version.VersionControl;

public class GetNewVersionRequest extends Request {
	private static final String TYPE = TYPE_GET_NEW_VERSION;

	public String[][] getNameValuePairs() {
		return new String[][] { { "version", VersionControl.CONFIG.version }, };
	}

	public String getType() {
		return TYPE;
	}

}
