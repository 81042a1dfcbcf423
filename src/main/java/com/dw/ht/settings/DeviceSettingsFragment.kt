/*
 * A device page with no behaviour beyond the base DeviceFragment.
 */
package com.dw.ht.settings

import com.dw.ht.fragments.DeviceFragment

class DeviceSettingsFragment : DeviceFragment()
