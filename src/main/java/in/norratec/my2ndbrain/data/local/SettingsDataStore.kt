package `in`.norratec.my2ndbrain.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The one preferences file behind SettingsStore, shared by every SettingsStore instance. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
