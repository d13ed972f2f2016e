/*
 * Answer of the config request for a region and an API key, carrying a code, those rows and a
 * message.
 */
package com.daltenix.eyeEar.data

data class AzureConfigResult(val code: Int? = null, val rows: AzureConfigRows? = null, val message: String? = null)

data class AzureConfigRows(val area: String? = null, val azureApiKey: String? = null)
