package ru.norvator.app.ui
