/*
 * Builds a suspend block that feeds the collector's data through a list of migration steps,
 * recording a clean-up for each step that actually migrated. After collecting returns, every
 * recorded clean-up runs, and the first clean-up failure is rethrown with any later ones attached
 * to it.
 */
package migration

abstract class MigrationUtil {
    companion object {
        fun migrationFlow(migrations: List<MigrationStep>): suspend MigrationsCollector.() -> Unit =
            {
                applyMigrations(migrations, this)
            }

        private suspend fun applyMigrations(
            migrations: List<MigrationStep>,
            collector: MigrationsCollector,
        ) {
            val savedResult: MutableList<suspend () -> Unit> = ArrayList<suspend () -> Unit>()
            collector.collect { startingData ->
                var data = startingData
                for (migration in migrations) {
                    // Steps run in list order, and each one sees the data returned by the previous
                    // step that migrated, so a step may apply only after an earlier one.
                    if (migration.shouldMigrate(data)) {
                        // A clean-up is queued only for steps whose shouldMigrate returned true.
                        savedResult.add { migration.cleanUp() }
                        data = migration.migrate(data)
                    }
                }
                data
            }
            // Clean-ups run after all migrations; later failures are attached to the first one
            var result: Throwable? = null
            for (element in savedResult) {
                try {
                    element()
                } catch (ex: Throwable) {
                    val exception = result
                    if (exception == null) {
                        result = ex
                    } else {
                        exception.addSuppressed(ex)
                    }
                }
            }
            // For example, if the first and third clean-ups throw, the first exception is thrown
            // with the third one suppressed inside it.
            if (result != null) {
                throw result
            }
        }

    }
}
