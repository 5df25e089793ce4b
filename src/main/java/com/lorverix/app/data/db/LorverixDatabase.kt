/*
 * Defines the Room database over nine entity tables at schema version 2 and provides its six DAOs.
 * build() opens the file named NAME and registers MIGRATIONS, so a database still at version 1 is
 * upgraded in place by MIGRATION_1_2 rather than failing to open.
 */
package com.lorverix.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration

@Database(
    entities = [SourceEntity::class, CatalogPrefEntity::class, LibraryEntity::class, ProgressEntity::class, DismissedEntity::class, MetaCacheEntity::class, RecentSearchEntity::class, PluginRepoEntity::class, PluginEntity::class],
    version = 2,
    exportSchema = true,
)
abstract class LorverixDatabase : RoomDatabase() {
    abstract fun libraryDao(): LibraryDao
    abstract fun recentSearchDao(): RecentSearchDao
    abstract fun progressDao(): ProgressDao
    abstract fun metaCacheDao(): MetaCacheDao
    abstract fun sourceDao(): SourceDao
    abstract fun pluginDao(): PluginDao

    companion object {
        const val NAME = "lorverix.db"

        /**
         * Room needs a registered step from every older version to 2, or opening an older file
         * throws.
         */
        val MIGRATIONS: Array<Migration> = arrayOf(MIGRATION_1_2)

        /**
         * Passing applicationContext keeps the database from holding on to a short-lived caller's
         * context.
         */
        fun build(context: Context): LorverixDatabase =
            Room.databaseBuilder(context.applicationContext, LorverixDatabase::class.java, NAME)
                .addMigrations(*MIGRATIONS)
                .build()
    }
}
