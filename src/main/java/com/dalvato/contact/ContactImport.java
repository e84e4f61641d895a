/*
 * Copies contacts from the device contact store into the target account held in mContactAccount.
 * startQuery picks the source rows and leaves them in mCursor. invokeImport then walks that cursor
 * and recreates each contact that isContactExist does not report: first a raw contact built from
 * core values (name, photo, birthday, starred state), then its remaining fields, with any nickname
 * carried over. startQuery must run before invokeImport, and invokeImport closes and nulls the
 * cursor. The mbContactImportted flag is shared between the loop and setCoreValues for the contact
 * being processed.
 */
package com.dalvato.contact;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;
import com.dalvato.service.devices.AndroidDeviceFactory;
import com.dalvato.service.devices.BHtcSenseDevice;
import com.dalvato.service.impl.ContactImportManager;
import com.dalvato.tools.BImportAbstract;

public class ContactImport extends BImportAbstract {

	/**
	 * Tag pour les Log
	 */
	private static final String TAG = "ContactImport - ";

	/**
	 * Target account. invokeImport refuses to run when this is null or empty, and deleteOldContact
	 * clears this account's contacts.
	 */
	protected ContactAccount mContactAccount = null;
	/**
	 * 0 means no filter; any other value is passed to the list query as a selector. startQuery may
	 * replace it with a stored filter, rewrite 5 as 2, or reset it to 0 when the filtered query
	 * finds nothing.
	 */
	private int mImportFilter = 0;
	/**
	 * Passed unchanged to the filtered, fallback and per-account queries; the single-person
	 * queries ignore it.
	 */
	private int mImportLimit = -1;
	/**
	 * When true and no person id is set, invokeImport deletes the target account's contacts before
	 * copying the first row.
	 */
	private boolean mbRemoveDatabase = true;
	/**
	 * -1 imports all contacts, otherwise only the contact of this person
	 */
	private long miFromPersonId = -1;

	/**
	 * Loaded at construction; used with the excluded config only when a single person is imported
	 * on an HTC Sense device.
	 */
	private ContactAccountParserConfig mAccountParserConfig = null;
	private ContactAccountParserConfig mExcludedAccountParserConfig = null;

	/**
	 * Decides whether the current contact gets a raw contact. It is reset for each row, then set
	 * by a non-empty nickname, a usable structured name, or the display-name fallback.
	 */
	private boolean mbContactImportted = false;

	/**
	 * Constructor
	 *
	 * @param a_Context
	 * @param a_Contactmanager
	 * @param a_ContactAccount
	 * @param a_ImportFilter
	 */
	public ContactImport(Context a_Context, ContactImportManager a_Contactmanager, ContactAccount a_ContactAccount,
			int a_ImportFilter) {
		super(a_Context, a_Contactmanager);
		mImportFilter = a_ImportFilter;
		mContactAccount = a_ContactAccount;
		mImportLimit = -1;
		mAccountParserConfig = new ContactAccountParserConfig();
		// Parsing happens once here, so every invokeImport on this instance reuses the same
		// account configuration.
		mAccountParserConfig.loadAndParse(mContext);
		mExcludedAccountParserConfig = new ContactAccountParserConfig();
	}

	/**
	 * Allow to import contact only for a specific person
	 *
	 * @param a_FromPersonId
	 *            Set the PersonId
	 */
	public void setFromPersonId(long a_FromPersonId) {
		// Must be set before startQuery, which picks its query branch from this value; -1 returns
		// to importing the whole list.
		miFromPersonId = a_FromPersonId;
	}

	/**
	 * setImportFilter
	 *
	 * @param a_ImportFilter
	 *            Set the import filter
	 */
	public void setImportFilter(int a_ImportFilter) {
		mImportFilter = a_ImportFilter;
	}

	public void setImportLimit(int a_ImportLimit) {
		// Applied by startQuery to the filtered, fallback and per-account queries.
		mImportLimit = a_ImportLimit;
	}

	public void setRemoveDatabase(boolean a_bRemoveDatabase) {
		// Has no effect in single-person mode, because invokeImport also requires miFromPersonId
		// == -1 before deleting.
		mbRemoveDatabase = a_bRemoveDatabase;
	}

	/**
	 * Queries the contacts to import
	 */
	@Override
	public boolean startQuery() {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "startQuery()");
		}

		try {

			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", "query ContactList");
			}

			// Single-person mode: a stored filter other than -1 from getContactImportFilter
			// overrides the value set through the constructor or setter.
			if (miFromPersonId != -1) {
				int filter = getContactImportFilter(mContext);
				if (filter != -1)
					mImportFilter = filter;

				if (mImportFilter != 0) {
					ContactHandle oContactHandle = ContactAccessFactory.create(mContext, -1L, miFromPersonId);
					if (AppConfig.DEBUG) {
						Log.i("CLONEPHONE", TAG + "IMPORT CONTACT: import only 'my contacts' from contact id="
								+ oContactHandle.ContactId);
					}
					// An empty handle or a non-positive contact id stops the query with false and
					// leaves mCursor untouched.
					if (oContactHandle.isEmpty() || oContactHandle.ContactId <= 0) {
						if (AppConfig.DEBUG) {
							Log.d("CLONEPHONE", TAG + "IMPORT CONTACT: invalid contacthandle for miFromPersonId "
									+ miFromPersonId);
						}
						return false;
					}
					// Selector 6 takes the resolved contact id as its argument, combined here with
					// the import filter; sort order 3 and no limit.
					mCursor = getContactAccess().queryContactList(
							new int[] { 6, mImportFilter },
							new String[] { String.valueOf(oContactHandle.ContactId) }, 3);
				} else {
					ContactHandle oContactHandle = ContactAccessFactory.create(mContext, -1L, miFromPersonId);
					if (AppConfig.DEBUG) {
						Log.i("CLONEPHONE", TAG + "IMPORT CONTACT: import all contacts from contact id="
								+ oContactHandle.ContactId);
					}
					if (oContactHandle.isEmpty() || oContactHandle.ContactId <= 0) {
						if (AppConfig.DEBUG) {
							Log.d("CLONEPHONE", TAG + "IMPORT CONTACT: invalid contacthandle for miFromPersonId "
									+ miFromPersonId);
						}
						return false;
					}
					mCursor = getContactAccess()
							.queryContactList(new int[] { 6 },
									new String[] { String.valueOf(oContactHandle.ContactId) }, 3);
				}
			} else if (mImportFilter != 0) {
				if (AppConfig.DEBUG) {
					Log.i("CLONEPHONE", TAG + "IMPORT CONTACT: import only 'my contacts'");
				}

				String[] valArgs = null;
				int iSortOrder = 3;

				// Filter 3 gets the single argument "0". Filter 5 is rewritten in place, so
				// setImportFilter(5) queries selector 2 with sort order 1, and mImportFilter stays
				// 2 afterwards.
				switch (mImportFilter) {
				case 3:
					valArgs = new String[] { "0" };
					break;

				case 5:
					mImportFilter = 2;
					iSortOrder = 1;
					break;

				default:
					break;
				}

				mCursor = getContactAccess().queryContactList(new int[] { mImportFilter }, valArgs, iSortOrder,
						mImportLimit);

				// An empty or null filtered result resets the filter to 0 and stores it with
				// setContactImportFilter before re-querying every contact with sort order 3.
				if ((mCursor == null) || ((mCursor != null) && (mCursor.getCount() == 0))) {
					if (AppConfig.DEBUG) {
						Log.i("CLONEPHONE", TAG + "IMPORT CONTACT: no 'my contacts' => import all contacts");
					}

					mImportFilter = 0;
					setContactImportFilter(mContext, mImportFilter);

					mCursor = getContactAccess().queryContactList(null, 3, mImportLimit);
				}

			} else {
				if (AppConfig.DEBUG) {
					Log.i("CLONEPHONE", TAG + "IMPORT CONTACT: import all contacts by Accounts");
				}

				// No filter: contacts are queried by the stored accounts. When the array is null,
				// empty or holds only nulls, mCursor is left unchanged and the method still
				// returns true.
				ContactAccount[] contactAccounts = ContactAccountFactory.deserialize(mContext);

				if ((contactAccounts == null ) || (contactAccounts.length == 0)) {
					if (AppConfig.DEBUG) {
						Log.i("CLONEPHONE", TAG + "NO CONTACT ACCOUNT");
					}
				} else {
					boolean contactAccountsEmpty = true;

					for (ContactAccount contactAccount : contactAccounts) {
						if (contactAccount != null) {
							if (AppConfig.DEBUG) {
								Log.i("CLONEPHONE", TAG + "CONTACT ACCOUNT : " + contactAccount.name);
							}
							contactAccountsEmpty = false;
						}
					}

					if (contactAccountsEmpty) {
						if (AppConfig.DEBUG) {
							Log.i("CLONEPHONE", TAG + "NO CONTACT ACCOUNT");
						}
					} else {
						mCursor = getContactAccess().queryContactList(contactAccounts, null, 3, mImportLimit);
					}
				}
			}
		} catch (Exception e) {
			// Any exception while querying makes startQuery return false; mCursor keeps whatever
			// was assigned before the failure.
			Log.e("CLONEPHONE", "ContactExtraImport.open ", e);
			return false;
		}

		return true;
	}

	/**
	 * Import all contacts
	 */
	@Override
	public void invokeImport() throws InterruptedException {
		if (AppConfig.DEBUG) {
			Log.d("CLONEPHONE", TAG + "invokeImport()");
		}
		// reset the cancel flag so that a new import can run after a previous cancel
		mCanceled = false;
		// The treated-item counter restarts for each run, like the cancel flag.
		miItemCountTreated = 0;

		// Without a cursor the end is signalled at once and nothing is imported.
		if (mCursor == null) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "invokeImport invalid cursor");
			}
			sendEnd();
		} else if ((mContactAccount == null) || !(mContactAccount.isEmpty() == false)) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "invokeImport invalid mAccountName");
			}
			sendEnd();
			mCursor.close();
			mCursor = null;
		} else {
			// Stays true for the whole loop and is cleared once the cursor is closed.
			mImportInvoked = true;

			// An empty cursor skips deletion and the loop but still reaches the cursor close
			// below.
			if (mCursor.moveToFirst()) {
				// Deletion happens only after at least one source row is confirmed, so an empty
				// query never wipes the target account.
				if ((miFromPersonId == -1) && mbRemoveDatabase) {
					deleteOldContact();
				}

				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", TAG + "invokeImport nb max contact to migrate " + mCursor.getCount());
				}
				// A half-second pause before the loop; an interrupt here propagates out as
				// InterruptedException.
				Thread.sleep(500);

				// account instance reused for every contact of the loop
				ContactAccount oContactAccount = ContactAccountFactory.createEmpty(mContext);

				do {
					String nickname = null;
					// Cleared per row so the previous contact's outcome cannot create a raw
					// contact for this one.
					mbContactImportted = false;

					// Progress is sent for every row, including rows later skipped as existing,
					// excluded or nameless.
					sendProgress(1);

					// Column 0 of the list cursor is read as the source contact id.
					long ContactId = mCursor.getLong(0);
					if (AppConfig.DEBUG) {
						Log.d("CLONEPHONE", TAG + "invokeImport ContactId " + ContactId);
					}

					ContactHandle oContactHandleToCheck = ContactAccessFactory.create(mContext, ContactId);

					if (!getContactAccess().isContactExist(oContactHandleToCheck)) {
						ContactHandle theContactHandle = ContactAccessFactory.create(ContactId);

						// on HTC Sense, a single person import ignores the excluded accounts
						boolean canLoadEmptyAccount = (miFromPersonId != -1) && (isHtcSense()) ? false : true;

						if (canLoadEmptyAccount) {
							oContactAccount.loadFirstValidAccount(theContactHandle);
						} else {
							oContactAccount.loadFirstValidAccountAndIgnoreAccounts(theContactHandle, mAccountParserConfig,
									mExcludedAccountParserConfig);
						}

						if (AppConfig.DEBUG) {
							Log.d("CLONEPHONE", TAG + "invokeImport account found, name " + oContactAccount.name + " type "
									+ oContactAccount.type);
						}

						// An empty account here means each account of the contact was excluded.
						// continue jumps to the loop condition, so the cursor still advances and
						// the cancel flag is still checked.
						if ((!canLoadEmptyAccount) && (oContactAccount.isEmpty())) {
							if (AppConfig.DEBUG) {
								Log.e("CLONEPHONE", TAG + "invokeImport account is excluded");
							}
							continue;
						}

						// This handle is bound to the chosen account, unlike theContactHandle,
						// which is used later to read all fields.
						ContactHandle oContactHandle = ContactAccessFactory.create(mContext, ContactId, oContactAccount);

						if (!oContactHandle.isEmpty()) {

							// load the core fields of this contact
							ContactAccess.ContactFieldsIterator contactIterator = getContactAccess().getFields(oContactHandle,
									1472L);

							ContentValues oCoreValues = new ContentValues();
							ContactAccess.ContactField contactField = null;

							// keep the nickname apart, the other fields fill the core values
							if (null != contactIterator) {
								contactField = contactIterator.next();
								while (contactField != null) {
									if (contactField.Kind == 64) {
										nickname = contactField.Data1;
										// A non-empty nickname alone is enough to create the
										// contact. However, setCoreValues sets the flag back to
										// false when it later meets an unusable name in this same
										// iteration.
										if (!TextUtils.isEmpty(nickname)) {
											mbContactImportted = true;
										}

										if (AppConfig.DEBUG) {
											Log.d("CLONEPHONE", TAG + "KIND_NICKNAME : ");
										}

										if (AppConfig.DEBUG) {
											Log.d("CLONEPHONE", TAG + "..........nickname = " + nickname);
										}
									} else {
										setCoreValues(oCoreValues, oContactHandle, contactField);
									}

									contactField = contactIterator.next();
								}

								// without a structured name, fall back on the contact display name
								if (!mbContactImportted && TextUtils.isEmpty(oCoreValues.getAsString("NAME_GIVEN_NAME"))) {
									String displayName = getContactAccess().getName(ContactAccessFactory.create(oContactHandle.ContactId));

									if (AppConfig.DEBUG) {
										Log.d("CLONEPHONE", TAG + "..........displayName with getName = " + displayName);
									}

									if (isDisplayNameValid(displayName)) {
										oCoreValues.put("NAME_GIVEN_NAME", displayName);
										mbContactImportted = true;
									}
								}
							}

							if (mbContactImportted) {
								// favorite contacts keep their starred state
								if (getContactAccess().isStarred(oContactHandle)) {
									oCoreValues.put("STARRED", "1");
								}

								// add the raw contact and get it back as a ContactHandle
								ContactHandle oNewContactHandle = mContactAccess.add(oCoreValues, null);

								if ((oNewContactHandle != null) && (!oNewContactHandle.isEmpty())) {
									if (AppConfig.DEBUG) {
										Log.d("CLONEPHONE", TAG + "invokeImport rawcontact " + oNewContactHandle.RawContactId);
									}

									// Both the new raw contact id and the source contact id must
									// be positive before the remaining fields are copied.
									if (oNewContactHandle.RawContactId > 0) {
										if (ContactId > 0) {
											if (AppConfig.DEBUG) {
												Log.d("CLONEPHONE", TAG + "invokeImport parse contact id " + ContactId);
											}

											// The fields are read from the source handle across
											// every stored account with mask 10815L, not from the
											// account-bound handle used for the core values.
											ContactAccess.ContactFieldsIterator allFieldsIterator = getContactAccess().getAllFields(
													theContactHandle, 10815L, ContactAccountFactory.deserialize(mContext));

											if (null != allFieldsIterator) {
												int fieldIndex = 0;
												// One slot per iterated field plus one for a
												// nickname. Skipped fields leave trailing null
												// slots: with 5 fields, a nickname and one name
												// field, 6 slots are filled up to index 4 and the
												// last stays null.
												int fieldCount= allFieldsIterator.getCount();
												if(!TextUtils.isEmpty(nickname))
													fieldCount++;
												ContactAccess.ContactField[] arrayContactField = new ContactAccess.ContactField[fieldCount];

												if(!TextUtils.isEmpty(nickname)) {
													// The nickname kept aside earlier is rebuilt as a
													// new kind-64 field on the new raw contact and
													// placed in the first slot.
													contactField =getContactAccess().newField(64, null);
													contactField.Data1 = nickname;
													contactField.RawContactId = oNewContactHandle.RawContactId;
													arrayContactField[fieldIndex++] = contactField;
													if (AppConfig.DEBUG) {
														Log.d("CLONEPHONE", TAG + "new nickname field : "+contactField.Data1);
													}
												}

												contactField = allFieldsIterator.next();
												while (null != contactField) {
													// name and nickname are already handled
													if ((contactField.Kind != 128)
															&& (contactField.Kind != 64)) {
														// manageContactField rebinds the field to the new
														// raw contact; a null Uri drops the field from the
														// batch.
														Uri fieldUri = manageContactField(oNewContactHandle,
																contactField);
														if (fieldUri != null)
															// fields are added all at once below
															arrayContactField[fieldIndex++] = contactField;
														else if (AppConfig.DEBUG) {
															Log.w("CLONEPHONE", TAG
																	+ "invokeImport manageContactField unknow field "
																	+ contactField.toString() + " oNewContactHandle "
																	+ oNewContactHandle.toString());
														}
													}
													contactField = allFieldsIterator.next();
												}

												// import fields
												if (arrayContactField.length > 0) {
													boolean bResult = mContactAccess.addField(oNewContactHandle,
															arrayContactField);

													// A failed batch is only logged; the loop moves on
													// to the next contact.
													if (!bResult) {
														if (AppConfig.DEBUG) {
															Log.e("CLONEPHONE", TAG
																	+ "invokeImport addField FAILED oNewContactHandle "
																	+ oNewContactHandle.toString());
														}
													}
												} else {
													if (AppConfig.DEBUG) {
														Log.w("CLONEPHONE", TAG
																+ "invokeImport manageContactField nothing to Update ");
													}
												}
											} else {
												if (AppConfig.DEBUG) {
													Log.w("CLONEPHONE", TAG
															+ "invokeImport invalid contactIterator");
												}
											}
										} else {
											if (AppConfig.DEBUG) {
												Log.e("CLONEPHONE", TAG
														+ "invokeImport invalid ContactHandle");
											}
										}
									} else {
										if (AppConfig.DEBUG) {
											Log.e("CLONEPHONE", TAG + "invokeImport invalid rawcontact");
										}
									}
								} else {
									if (AppConfig.DEBUG) {
										Log.e("CLONEPHONE", TAG
												+ "invokeImport invalid contact handle " + ContactId);
									}
								}
							} else {
								if (AppConfig.DEBUG) {
									Log.e("CLONEPHONE", TAG
											+ "invokeImport contact NOT aggreated due to empty core value "
											+ ContactId);
								}
							}
						}
						else {
							if (AppConfig.DEBUG) {
								Log.e("CLONEPHONE", TAG
										+ "invokeImport contact handle empty or invalid "
										+ oContactHandle.toString());
							}
						}
					}
					else {
						if (AppConfig.DEBUG) {
							Log.w("CLONEPHONE", TAG + "invokeImport contact already exist "
									+ oContactHandleToCheck.toString());
						}
					}
				} while (mCursor.moveToNext() && !mCanceled);
			}

			// Closed whether or not the loop ran, so getCount returns 0 after any import.
			mCursor.close();
			mCursor = null;
			mImportInvoked = false;
		}
	}

	@Override
	public int getCount() {
		// Returns 0 before a successful startQuery and after invokeImport.
		return (mCursor == null ? 0 : mCursor.getCount());
	}

	/**
	 * Delete old contact
	 */
	private void deleteOldContact() throws InterruptedException {
		// Skipped when no contact access object exists; otherwise it removes every contact of the
		// target account.
		if (mContactAccess != null) {
			mContactAccess.deleteAllContacts(mContactAccount);
		}

	}

	private void setCoreValues(ContentValues a_ContentValues, ContactHandle a_ContactHandle,
			ContactAccess.ContactField a_ContactField) {
		// Each kind contributes to the core values given to add. Other kinds are ignored here
		// because the all-fields pass copies them later.
		switch (a_ContactField.Kind) {

		// Get the attribute NAME specific information
		case 128:
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "KIND_NAME : ");
			}

			// Without structured-name support the name kind adds nothing and leaves the flag
			// unchanged.
			if (getContactAccess().supportStructuredName()) {
				String displayName = a_ContactField.Data1;
				String givenName = a_ContactField.Data2;
				String lastName = a_ContactField.Data3;
				String prefix = a_ContactField.Data4;
				String firstName = a_ContactField.Data5;
				String suffix = a_ContactField.Data6;

				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", TAG + "..........displayName = " + displayName);
				}

				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", TAG + "..........givenName = " + givenName);
				}

				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", TAG + "..........lastName = " + lastName);
				}

				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", TAG + "..........prefix = " + prefix);
				}

				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", TAG + "..........firstName = " + firstName);
				}

				if (AppConfig.DEBUG) {
					Log.d("CLONEPHONE", TAG + "..........suffix = " + suffix);
				}

				// A name is rejected only when the given and last names are both empty and the
				// display name is unusable. The flag is then cleared, which also cancels a
				// nickname seen earlier.
				if (TextUtils.isEmpty(givenName) && TextUtils.isEmpty(lastName)
						&& !isDisplayNameValid(displayName)) {
					if (AppConfig.DEBUG) {
						Log.w("CLONEPHONE", TAG + "..........name empty NOT IMPORTED ");
					}
					mbContactImportted = false;
					break;
				}

				// Data5 is stored as the middle name.
				a_ContentValues.put("NAME_MIDDLE_NAME", firstName);

				// For example, given "Ann", last "", display "Ann Lee" gives NAME_GIVEN_NAME "Ann
				// Lee" and an empty family name. With last "Lee", the given name "Ann" is used
				// instead.
				if (!TextUtils.isEmpty(lastName)) {
					a_ContentValues.put("NAME_GIVEN_NAME", givenName);
				} else {
					a_ContentValues.put("NAME_GIVEN_NAME", displayName);
				}

				a_ContentValues.put("NAME_FAMILY_NAME", lastName);
				a_ContentValues.put("NAME_PREFIX", prefix);
				a_ContentValues.put("NAME_SUFFIX", suffix);

				mbContactImportted = true;
			}
			break;

		// PHOTO
		case 256:
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "KIND_PHOTO : ");
			}

			// The photo blob is copied as is into the core values.
			a_ContentValues.put("PHOTO", a_ContactField.Blob);
			break;

		// BIRTHDAY
		case 1024:
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "KIND_BIRTHDAY : data1 " + a_ContactField.Data1);
			}
			// Data1 is copied as is, with no date parsing.
			a_ContentValues.put("BIRTHDAY", a_ContactField.Data1);
			break;

		default:
			break;
		}
	}

	/**
	 * Attach the field to the new raw contact
	 *
	 * @param a_ContactField
	 *            ContactField
	 * @return the field Uri, null if the new contact handle is invalid
	 */
	private Uri manageContactField(ContactHandle a_NewContactHandle, ContactAccess.ContactField a_ContactField) {
		// The field object itself is changed, so the caller's array holds fields already pointing
		// at the new raw contact.
		Uri fieldUri = null;

		if ((a_NewContactHandle != null) && (!a_NewContactHandle.isEmpty())) {
			if (AppConfig.DEBUG) {
				Log.d("CLONEPHONE", TAG + "manageContactField a_ContactField Kind " + a_ContactField.Kind
						+ " RawContactId " + a_NewContactHandle.RawContactId);
			}

			a_ContactField.RawContactId = a_NewContactHandle.RawContactId;
			// The field's own FieldUri is returned, so a valid handle still yields null for a
			// field without a Uri.
			fieldUri = a_ContactField.FieldUri;
		}

		return fieldUri;
	}

	private boolean isHtcSense() {
		// A new device object is created on each call, which is once per row in single-person
		// mode.
		return AndroidDeviceFactory.createDevice(mContext) instanceof BHtcSenseDevice;
	}

	private boolean isDisplayNameValid(String a_DisplayName) {
		// avoid using an e-mail address as name
		return !TextUtils.isEmpty(a_DisplayName) && !a_DisplayName.contains("@");
	}
}
