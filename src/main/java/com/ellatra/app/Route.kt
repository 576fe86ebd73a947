package com.ellatra.app
