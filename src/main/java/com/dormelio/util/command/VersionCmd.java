/*
 * Replies with version text, platform details and Java details under RESP_VERSION. versionMgr is
 * set only by Guice method injection and must be set before execute runs.
 */
package com.dormelio.util.command;

import com.dormelio.platform.Platform;
import com.dormelio.util.QuotedStringTokenizer;
import com.dormelio.util.VersionManager;
import com.google.inject.Inject;

public class VersionCmd extends CommandAdapter {

    @Inject
	public void initVersionManager(VersionManager versionMgr) {
    	this.versionMgr = versionMgr;
    }
    
	public
    void execute(CommandProcessor cp, String cmd, QuotedStringTokenizer args) {
        // The line breaks make this a multiline 211 reply.
        sendResponse(RESP_VERSION, versionMgr.toString()+"\n\n"+Platform.getInfo()+"\n"+Platform.getJavaInfo());
    }

    private VersionManager	versionMgr;
};
