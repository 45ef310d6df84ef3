/*
 * Declares the host services the password manager code draws on: proxy settings, certificate trust
 * for a URL, an XML DocumentBuilder, application server settings, and reporting of failed
 * connection tests.
 */
package com.me.cp;

import com.me.cp.pojo.AppServerSettings;
import com.me.cp.pojo.PAMTestConnectionResult;
import com.me.cp.pojo.ProxyProperties;

import javax.xml.parsers.DocumentBuilder;

public interface PAMHelper
{
	public ProxyProperties getProxySettings();
	public void trustCertificate(String url);
	public DocumentBuilder getDocumentBuilder();
	public AppServerSettings getServerSettings();
	public void notifyConnectionFailure(PAMTestConnectionResult connectionResult);
}
