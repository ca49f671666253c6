package kr.elrolia.model.bukkit.mob
