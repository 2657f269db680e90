/*
 * Prepares the app when its process starts. onCreate loads the version config and takes the
 * database name and version from it. It registers the store types once, builds the shared
 * StoreManager instance, loads the caches and makes the picture directory. StoreManager gets its
 * name, version and types before its instance is built, and the caches load only after that. The
 * post methods send XML bodies to the configured server through one lazily built, pooled HTTP
 * client and return the reply body as UTF-8 text.
 */
package com.synenor.ydg.base;

import android.app.Application;
import android.util.Log;

import com.synenor.cache.CacheManager;
import com.synenor.store.Account;
import com.synenor.store.Config;
import com.synenor.store.ISMS;
import com.synenor.store.Icon;
import com.synenor.store.InItem;
import com.synenor.store.OutItem;
import com.synenor.store.Rate;
import com.synenor.store.ScheControl;
import com.synenor.store.ScheInfo;
import com.synenor.store.Schedule;
import com.synenor.store.Trans;
import com.synenor.ydg.version.VersionControl;
import com.dravevex.store.StoreManager;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * The app's Application: loads the config, opens the database with every Store registered, fills
 * the caches, and posts the sync messages to the configured server.
 */
public class ApplicationEx extends Application {

	/**
	 * Content type of every post body, whether it comes from a string or a file.
	 */
	private static final ContentType XML = ContentType.create("text/xml", "UTF-8");

	private HttpClient httpClient;

	@Override
	public void onCreate() {
		super.onCreate();
		// Fills VersionControl.CONFIG, which the next lines and post read.
		VersionControl.loadConfigInfo(this);
		StoreManager.dbName(VersionControl.CONFIG.DB_NAME);
		StoreManager.dbVersion(VersionControl.CONFIG.DB_VERSION);
		// registered once: a second registration would create every table twice
		if (StoreManager.getCOLS("Trans") == null) {
			StoreManager.regStores(Account.DUMY, InItem.DUMY, OutItem.DUMY, Trans.DUMY, Config.DUMY, ISMS.DUMY,
					Icon.DUMY, Schedule.DUMY, ScheControl.DUMY, ScheInfo.DUMY, Rate.DUMY);
		}
		StoreManager.instance = new StoreManager(this);
		try {
			// A cache load failure is logged and not rethrown, so onCreate still goes on to make
			// the picture directory.
			CacheManager.initrialize(this);
		} catch (Exception e) {
			Log.e("ApplicationEx", "cache load failed", e);
		}
		// mkdirs also makes missing parent directories. Its boolean result is ignored, so an
		// existing or unwritable path passes without notice.
		new File("/sdcard/ydg/img/").mkdirs();
	}

	/**
	 * Synchronized, so concurrent first callers build a single client; every later call returns
	 * that same client.
	 */
	public synchronized HttpClient getHttpClient() {
		// Plain HTTP, as the configured server URL: Android's own legacy org.apache.http classes
		// stand in the way of httpclient's SSL ones.
		if (httpClient == null)
			httpClient = HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory> create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
					.build();
		return httpClient;
	}

	private String post(AbstractHttpEntity entity) throws IOException {
		// Every message goes to the single configured URL, and the caller's entity is the whole
		// body.
		HttpPost post = new HttpPost(VersionControl.CONFIG.DEFAULT_SRVER_URL);
		post.setEntity(entity);
		HttpResponse resp = getHttpClient().execute(post);
		// The HTTP status is not examined; whatever body the server sends is read fully as UTF-8
		// and returned.
		return EntityUtils.toString(resp.getEntity(), "UTF-8");
	}

	public String postHttpMsg(String xml) throws Exception {
		return post(new StringEntity(xml, XML));
	}

	public String postHttpFile(File file) throws IOException {
		// Streams the file's bytes as the body, labelled text/xml like string messages.
		return post(new FileEntity(file, XML));
	}
}
