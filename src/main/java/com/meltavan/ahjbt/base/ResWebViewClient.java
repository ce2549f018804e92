/*
 * Answers WebView requests for static files from the app's assets instead of the network. The
 * URL's extension after the last dot is looked up in MAPPING_RES. If that row's asset folder lists
 * the file name taken after the last slash, the file is opened with the row's MIME type. Otherwise
 * null is returned and the WebView loads the request normally. The request-object overload
 * forwards to the string version.
 */
package com.meltavan.ahjbt.base;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;

public class ResWebViewClient extends WebViewClient {
	private static final String[][] MAPPING_RES;

	protected Context cxt;

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		// index <= 0 covers both a URL with no dot and one whose only dot is the first character.
		int index = url.lastIndexOf('.');
		if (index <= 0) {
			return null;
		}
		
		// ext keeps the dot and everything after it, so a URL ending in ".js?v=2" matches no row
		// and is not intercepted.
		String ext = url.substring(index);
		String path = null;
		
		for (int i = 0; i < MAPPING_RES.length; i++) {
			path = MAPPING_RES[i][0];
			
			if (ext.equalsIgnoreCase(path)) {
				index = url.lastIndexOf('/');
				// Only the last path segment is used, so a URL ending in /a/b/app.js maps to asset
				// js/app.js whatever the host or folders.
				path = url.substring(index + 1);
				if (!isResExists(MAPPING_RES[i][2], path)) {
					return null;
				}
				
				try {
					// An open failure is logged and the loop goes on to later rows, ending in null
					// if none succeeds.
					return new WebResourceResponse(MAPPING_RES[i][1], "utf-8", cxt.getAssets()
							.open(MAPPING_RES[i][2] + File.separator + path));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		return shouldInterceptRequest(view, request.getUrl().toString());
	}
	
	/**
	 * 判断资源文件是否存在
	 * @param dir	资源目录
	 * @param filename 文件名
	 * @return 存在标识
	 */
	private boolean isResExists(String dir, String filename) {
		// Lists the asset folder and compares names case-insensitively; an unreadable or empty
		// folder counts as the file being absent.
		String[] files = null;
		
		try {
			files = cxt.getAssets().list(dir);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		if (files == null || files.length <= 0) {
			return false;
		}
		
		for (String f : files) {
			if (f.equalsIgnoreCase(filename)) {
				return true;
			}
		}
		return false;
	}

	public ResWebViewClient(Context cxt) {
		super();
		this.cxt = cxt;
	}

	static {
		// Each row holds the extension, the MIME type and the assets folder; the jpeg and jpg rows
		// share a type and folder.
		MAPPING_RES = new String[7][3];
		
		MAPPING_RES[0][0] = ".js";
		MAPPING_RES[0][1] = "application/x-javascript";
		MAPPING_RES[0][2] = "js";
		
		MAPPING_RES[1][0] = ".css";
		MAPPING_RES[1][1] = "text/css";
		MAPPING_RES[1][2] = "css";
		
		MAPPING_RES[2][0] = ".gif";
		MAPPING_RES[2][1] = "image/gif";
		MAPPING_RES[2][2] = "img";
		
		MAPPING_RES[3][0] = ".jpeg";
		MAPPING_RES[3][1] = "image/jpeg";
		MAPPING_RES[3][2] = "img";
		
		MAPPING_RES[4][0] = ".jpg";
		MAPPING_RES[4][1] = "image/jpeg";
		MAPPING_RES[4][2] = "img";
		
		MAPPING_RES[5][0] = ".bmp";
		MAPPING_RES[5][1] = "image/x-ms-bmp";
		MAPPING_RES[5][2] = "img";
		
		MAPPING_RES[6][0] = ".png";
		MAPPING_RES[6][1] = "image/png";
		MAPPING_RES[6][2] = "img";
	}
}
