package app.billing2

/** Store-specific parameters a purchase order carries, such as [GooglePlayPurchaseSpec]. */
interface PlatformParameters
