package discount

import app.discount.DiscountHelper

/** The app's discount rules as DiscountHelper defines them, with nothing changed. */
class BaseDiscountHelper : DiscountHelper()
