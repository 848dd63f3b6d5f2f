/*
 * Wraps a LiveData of any value type.
 */
package observers

import androidx.lifecycle.LiveData

class LiveDataHolder(val liveData: LiveData<*>)
