package com.fendavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fendavan.data.PWArticle;
import com.fendavan.data.PWDatabaseHelper;
import com.fendavan.utils.PWArticleUtility;
import com.fendavan.utils.PWFileUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SavedArticlesDatabaseTest {

	/** The PWArticles columns of a version 2 database: today's, less the five that version 3 added. */
	private static final String VERSION_2_TABLE = "CREATE TABLE `PWArticles` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "`cloudId` VARCHAR, `saved` BOOLEAN, `version` VARCHAR, `articleType` VARCHAR, `contentId` VARCHAR, "
			+ "`primaryTag` VARCHAR, `secondaryTag` VARCHAR, `synopsis` VARCHAR, `rowSortKey` INTEGER, `title` VARCHAR, "
			+ "`publicationDate` VARCHAR, `body` VARCHAR, `url` VARCHAR, `section` VARCHAR, `imageUrl` VARCHAR, "
			+ "`imageUrl2` VARCHAR, `imageUrl3` VARCHAR)";
	/**
	 * Columns every current table must have; a version 1 file also lacks articleType, which the
	 * upgrade test checks separately.
	 */
	private static final List<String> ADDED_IN_3 = Arrays.asList(
			"imageUrlRemote", "imageUrl2Remote", "imageUrl3Remote", "articlePath", "contentUrl");

	private PWApplication app;
	private PWDatabaseHelper helper;

	@Before
	public void setUp() throws Exception {
		app = AppTestSupport.freshApp();
	}

	@After
	public void tearDown() throws Exception {
		// The upgrade test closes its helpers itself and leaves the field null, and this guard
		// then skips the close.
		if (helper != null) {
			helper.close();
		}
		AppTestSupport.finishTest();
	}

	private static PWArticle article(String title, String version, boolean saved) {
		PWArticle article = new PWArticle();
		article.setTitle(title);
		article.setVersion(version);
		article.setSaved(saved);
		article.setPublicationDate(new Date());
		return article;
	}

	private Set<String> columns() {
		Set<String> columns = new HashSet<>();
		try (Cursor cursor = helper.getReadableDatabase().rawQuery("PRAGMA table_info(`PWArticles`)", null)) {
			while (cursor.moveToNext()) {
				// Column 1 of a table_info row is the column name; column 0 is its position.
				columns.add(cursor.getString(1));
			}
		}
		return columns;
	}

	/** Leaves a database of the given old version with one article row, as an earlier release did. */
	private void oldDatabase(int version) {
		File file = app.getDatabasePath("PWDataStore.db");
		// The database directory may not exist yet in a fresh app, and openOrCreateDatabase needs
		// it.
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// The version 1 table is the version 2 DDL with articleType cut out of the text.
		db.execSQL(version == 1 ? VERSION_2_TABLE.replace("`articleType` VARCHAR, ", "") : VERSION_2_TABLE);
		db.execSQL("INSERT INTO `PWArticles` (`title`) VALUES ('kept from the old release')");
		// The stored user_version is the number the helper compares with its own when it opens the
		// file.
		db.setVersion(version);
		db.close();
	}

	@Test
	public void createsTheArticlesTableAndInsertsArticles() throws Exception {
		helper = new PWDatabaseHelper(app);
		assertTrue(columns().containsAll(ADDED_IN_3));
		assertTrue(helper.insertArticles(new ArrayList<>(Arrays.asList(article("One", "v1", false), article("Two", "v1", true)))));
		assertEquals(2, helper.getPWArticleDataDao().queryForAll().size());
	}

	@Test
	public void upgradesVersionOneAndTwoDatabases() throws Exception {
		for (int version : new int[] { 1, 2 }) {
			// Each pass starts with no file, so the version 1 schema is not written over the
			// previous pass's upgraded table.
			app.deleteDatabase("PWDataStore.db");
			oldDatabase(version);
			helper = new PWDatabaseHelper(app);
			Set<String> columns = columns();
			assertTrue("from version " + version, columns.containsAll(ADDED_IN_3) && columns.contains("articleType"));
			// The row written by oldDatabase is not there after opening; the upgraded table starts
			// empty.
			assertEquals(0, helper.getPWArticleDataDao().queryForAll().size());
			helper.insertArticles(new ArrayList<>(Arrays.asList(article("After upgrade", "v1", true))));
			assertEquals("After upgrade", helper.getPWArticleDataDao().queryForAll().get(0).getTitle());
			helper.close();
		}
		// Already closed inside the loop; null keeps tearDown from closing it again.
		helper = null;
	}

	@Test
	public void deleteArticlesRemovesTheUnsavedArticlesOfAVersion() throws Exception {
		helper = new PWDatabaseHelper(app);
		helper.insertArticles(new ArrayList<>(Arrays.asList(
				article("Old unsaved", "v1", false), article("Old saved", "v1", true), article("New unsaved", "v2", false))));
		// The utility is handed this same helper, so its deletions show in the queries below.
		PWArticleUtility utility = new PWArticleUtility(PWApplication.LATEST_NEWS, app, app,
				PWFileUtility.getPwFileUtility(app), AppTestSupport.prefs(app), helper);
		assertTrue(utility.deleteArticles("v1"));
		Set<String> left = new HashSet<>();
		for (PWArticle article : helper.getPWArticleDataDao().queryForAll()) {
			left.add(article.getTitle());
		}
		// Of three rows only the unsaved v1 row goes: the saved v1 row and the v2 row remain.
		assertEquals(new HashSet<>(Arrays.asList("Old saved", "New unsaved")), left);
	}
}
