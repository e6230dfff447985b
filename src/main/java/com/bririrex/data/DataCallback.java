/*
 * Callback that receives a RemoteListDataModel with the JSON it got.
 */
package com.bririrex.data;

public interface DataCallback {
	void onDataReceived(RemoteListDataModel model, Object json);
}
