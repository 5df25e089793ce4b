/*
 * Upgrades the schema from version 1 to 2 by adding the plugin_repos and plugins tables, leaving
 * existing tables and rows untouched. The SQL has to match what Room derives from PluginRepoEntity
 * and PluginEntity at version 2. Room checks the schema after migrate() and rejects any difference
 * in columns, nullability, primary keys, foreign keys or indices, so a change to either entity
 * needs the same change here or in a later migration.
 */
@file:JvmName("LorverixDatabaseKt")

package com.lorverix.app.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** v1 → v2：插件仓库表与插件表。新表无回填。 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `plugin_repos` (" +
                "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`manifestUrl` TEXT NOT NULL, " +
                "`repoId` TEXT NOT NULL, " +
                "`name` TEXT NOT NULL, " +
                "`version` TEXT NOT NULL, " +
                "`description` TEXT NOT NULL, " +
                "`author` TEXT, " +
                "`fetchedAt` INTEGER NOT NULL, " +
                "`consentedAt` INTEGER, " +
                "`lastError` TEXT)",
        )
        // The unique index lets each manifest URL appear in at most one repo row, so inserting a
        // duplicate URL fails.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_plugin_repos_manifestUrl` ON `plugin_repos` (`manifestUrl`)")

        // plugins.repoId is an INTEGER that refers to plugin_repos.id, the row id, not to the TEXT
        // repoId column. Deleting a repo row deletes its plugins through the cascade.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `plugins` (" +
                "`repoId` INTEGER NOT NULL, " +
                "`pluginId` TEXT NOT NULL, " +
                "`name` TEXT NOT NULL, " +
                "`version` TEXT NOT NULL, " +
                "`description` TEXT NOT NULL, " +
                "`scriptUrl` TEXT NOT NULL, " +
                "`types` TEXT NOT NULL, " +
                "`permissions` TEXT NOT NULL, " +
                "`enabled` INTEGER NOT NULL, " +
                "PRIMARY KEY(`repoId`, `pluginId`), " +
                "FOREIGN KEY(`repoId`) REFERENCES `plugin_repos`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
        )
    }
}
