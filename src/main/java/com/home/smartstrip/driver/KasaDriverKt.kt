package com.home.smartstrip.driver
