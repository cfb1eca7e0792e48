package com.belsatec.weight.model;

import com.activeandroid.annotation.Table;

/**
 * A nutritionist's message; its NutritionistMessage table is emptied on sign-out.
 */
@Table(name = "NutritionistMessage")
public class NutritionistMessage extends Result {
}
