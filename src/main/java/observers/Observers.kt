package observers

import androidx.lifecycle.F_2

class LiveDataHolder(val liveData: F_2<*>)
