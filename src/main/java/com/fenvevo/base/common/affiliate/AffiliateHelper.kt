package com.fenvevo.base.common.affiliate

/**
 * What the base library knows of the affiliate (the integrating app); none of its members is
 * called in this program.
 */
interface AffiliateHelper
