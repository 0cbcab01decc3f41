/*
 * A Confluence web action sends back to the browser, as a downloadable image, the Base64 data
 * posted in imageData. execute calls convertImage, which sets the download headers and picks a
 * JPEG or PNG content type from imgFormat. It then decodes the data and copies the bytes into the
 * servlet response. Any exception is recorded in the test field rather than reported as a failure,
 * and execute returns "success" in every case.
 */
package com.zenbetra.core.clientapi.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.importexport.resource.ExportDownloadResourceManager;
import com.atlassian.confluence.languages.LanguageManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.renderer.v2.macro.MacroException;
import com.opensymphony.webwork.ServletActionContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class ClientConvertImageAction extends ConfluenceActionSupport {

	protected String imageData;
	protected String imgFormat;
	protected String spaceKey;
	protected String pageTitle;

	private SpaceManager spaceManager;
	protected PageManager pageManager = null;
	protected PermissionManager permissionManager = null;
	protected AttachmentManager attachmentManager = null;
	protected SettingsManager settingsManager = null;
	protected LanguageManager languageManager = null;
	private ExportDownloadResourceManager exportDownloadResourceManager;

	StringBuffer buff = new StringBuffer();
	private static final String REPLACE = "replace";
	private static final String NEW = "new";

	Page page = null;
	String test = " Default ";

	private static final Logger log = Logger
			.getLogger(ClientConvertImageAction.class);

	public void setImageData(String imgData) {
		this.imageData = imgData;
	}

	public String getImageData() {
		// With no data posted, this marker string is decoded as though it were Base64 instead of
		// causing a null failure.
		return null == imageData ? "No XML Getting" : imageData;
	}

	public void setImgFormat(String format) {
		this.imgFormat = format;
	}

	public String getImgFormat() {
		// convertImage reads the imgFormat field directly, so this default does not affect it. A
		// null field there also takes the PNG branch.
		return null == imgFormat ? "png" : imgFormat;
	}

	public void setSpaceKey(String spaceKey) {
		this.spaceKey = spaceKey;
	}

	public String getSpaceKey() {
		return null == spaceKey ? null : spaceKey;
	}

	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}

	public String getPageTitle() {
		return null == pageTitle ? null : pageTitle;
	}

	public void setTest(String test) {
		this.test = test;
	}

	public String getTest() {
		return null == test ? "No data" : test;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public Page getPage() {
		return null == page ? null : page;
	}

	/**
	 * size is assigned only after convertImage returns, so an error message always ends with "My
	 * size is 0", e.g. "Error:- java.io.IOException: ... My size is 0".
	 */
	public String execute() {
		int size = 0;
		try {
			size = convertImage();
		} catch (Exception e) {
			test = "Error:- "+e.toString() + " My size is "+ size;
		}
		return "success";
	}

	protected int convertImage() throws ParseException, MacroException,
			IOException {
		HttpServletRequest request = ServletActionContext.getRequest();

		HttpServletResponse response = ServletActionContext.getResponse();
		// The text/xml type set here is replaced by the branch below. The suggested download name
		// stays ZenbetraDiagram.png whichever type is chosen.
		response.setHeader("Cache-Control", "cache, must-revalidate");
		response.setHeader("Pragma", "public");
		response.setContentType("text/xml");
		response.setHeader("Content-disposition",
				"attachment; filename=ZenbetraDiagram.png");
		// Only the exact string "221" selects image/jpg. Any other value, including null, sends
		// image/png.
		if ("221".equals(this.imgFormat)) {
			response.setContentType("image/jpg");
		} else {
			response.setContentType("image/png");
		}

		OutputStream outputStream = response.getOutputStream();

		// The whole payload is UTF-8 encoded, Base64-decoded and held in memory before any byte is
		// written.
		InputStream imgInputStream = new ByteArrayInputStream(Base64.decodeBase64(getImageData().getBytes("UTF-8")));
		int i = 0;
		// Copies one byte per call until read returns -1 at the end of the decoded data.
		while ((i = imgInputStream.read()) != -1) {
			outputStream.write(i);
		}
		imgInputStream.close();
		// Closing the response stream ends the body. The return value is the constant 1, not a
		// byte count.
		outputStream.close();
		return 1;
	}

	/**
	 * @param permissionManager The permissionManager to set.
	 */
	public void setPermissionManager(PermissionManager permissionManager) {
		this.permissionManager = permissionManager;
	}

	/**
	 * @return Returns the attachmentManager.
	 */
	public AttachmentManager getAttachmentManager() {
		return attachmentManager;
	}

	/**
	 * @param attachmentManager The attachmentManager to set.
	 */
	public void setAttachmentManager(AttachmentManager attachmentManager) {
		this.attachmentManager = attachmentManager;
	}

	/**
	 * @return Returns the pageManager.
	 */
	public PageManager getPageManager() {
		return pageManager;
	}

	/**
	 * @param pageManager The pageManager to set.
	 */
	public void setPageManager(PageManager pageManager) {
		this.pageManager = pageManager;
	}

	public void setSpaceManager(SpaceManager spaceManager) {
		this.spaceManager = spaceManager;
	}

	public PermissionManager getPermissionManager() {
		return permissionManager;
	}

	public SettingsManager getSettingsManager() {
		return settingsManager;
	}

	public void setSettingsManager(SettingsManager settingsManager) {
		this.settingsManager = settingsManager;
	}

	public void setLanguageManager(LanguageManager languageManager) {
		this.languageManager = languageManager;
	}

}
