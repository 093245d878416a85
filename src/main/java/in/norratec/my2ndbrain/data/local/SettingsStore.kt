/*
 * Stores app settings and login state in a preferences DataStore, exposing each value as a Flow
 * that re-emits on change and as a one-shot suspend read. The current readers take the first
 * emission, which is the value stored at call time. Each writer runs one edit, so paired keys
 * change together.
 */
package `in`.norratec.my2ndbrain.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class SettingsStore(private val context: Context) {

    companion object {
        private val KEY_BASE_URL = stringPreferencesKey("base_url")
        private val KEY_API_KEY = stringPreferencesKey("api_key")
        private val KEY_LAST_SESSION_ID = stringPreferencesKey("last_session_id")
        private val KEY_LAST_LANGUAGE = stringPreferencesKey("last_language")
        private val KEY_AUTH_TOKEN = stringPreferencesKey("auth_token")
        private val KEY_USERNAME = stringPreferencesKey("username")
    }

    /**
     * Uses the built-in URL when none has been saved, so readers never get null.
     */
    val baseUrlFlow: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[KEY_BASE_URL] ?: "https://notes.example/api/v1/"
    }

    val apiKeyFlow: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[KEY_API_KEY] ?: "YOUR_API_KEY"
    }

    val lastLanguageFlow: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[KEY_LAST_LANGUAGE] ?: "en"
    }

    /**
     * Has no default: null means no token was stored or clearSession removed it.
     */
    val authTokenFlow: Flow<String?> = context.dataStore.data.map { prefs ->
        prefs[KEY_AUTH_TOKEN]
    }

    val usernameFlow: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[KEY_USERNAME] ?: ""
    }

    suspend fun currentBaseUrl(): String = baseUrlFlow.first()

    suspend fun currentApiKey(): String = apiKeyFlow.first()

    suspend fun currentAuthToken(): String? = authTokenFlow.first()

    /**
     * Reads the preferences snapshot directly because this key has no flow. It stays null until
     * setLastSession runs.
     */
    suspend fun currentLastSessionId(): String? {
        return context.dataStore.data.first()[KEY_LAST_SESSION_ID]
    }

    suspend fun currentLastLanguage(): String = lastLanguageFlow.first()

    suspend fun setBaseUrl(url: String) {
        context.dataStore.edit { prefs ->
            prefs[KEY_BASE_URL] = url
        }
    }

    suspend fun setApiKey(key: String) {
        context.dataStore.edit { prefs ->
            prefs[KEY_API_KEY] = key
        }
    }

    /**
     * Writes both keys in one edit, so observers never see a token without its username.
     */
    suspend fun setSession(token: String, username: String) {
        context.dataStore.edit { prefs ->
            prefs[KEY_AUTH_TOKEN] = token
            prefs[KEY_USERNAME] = username
        }
    }

    /**
     * After this runs, authTokenFlow emits null and usernameFlow emits the empty string.
     */
    suspend fun clearSession() {
        context.dataStore.edit { prefs ->
            prefs.remove(KEY_AUTH_TOKEN)
            prefs.remove(KEY_USERNAME)
        }
    }

    /**
     * Saves both values together, so the stored language always matches the stored session id.
     */
    suspend fun setLastSession(sessionId: String, language: String) {
        context.dataStore.edit { prefs ->
            prefs[KEY_LAST_SESSION_ID] = sessionId
            prefs[KEY_LAST_LANGUAGE] = language
        }
    }
}
