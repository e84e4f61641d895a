package com.dalvato.sync.client.engine.pim.api;

/**
 * A contact of a ContactList (JSR 75 Contact). Field numbers follow JSR 75: 100 ADDR, 101
 * BIRTHDAY, 103 EMAIL, 105 FORMATTED_NAME, 106 NAME, 107 NICKNAME, 108 NOTE, 109 ORG, 110 PHOTO,
 * 114 REVISION, 115 TEL, 116 TITLE, 117 UID, 118 URL; ContactEx holds the extended ones.
 */
public interface Contact extends PIMItem {
}
