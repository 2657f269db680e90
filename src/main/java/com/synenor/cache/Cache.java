/*
 * Lifecycle of a cache: clear empties it, load fills it, refresh reloads it.
 */
package com.synenor.cache;

public interface Cache {
	/**
	 * 清空缓存
	 * @throws Exception
	 */
	public void clear() throws Exception;
	
	public void load() throws Exception;
	
	public void refresh() throws Exception;
}
